/*
 * Stand-in for the platform's base data field metadata (kd.bos.metadata.entity.businessfield.BasedataField):
 * a reference to records of another entity, named by that entity's metadata id (which, in the
 * stand-in, is the entity's number), with the properties shown beside it.
 */
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataProp> {

    private String baseEntityId;
    private String displayProp;
    private List<RefProp> refProps = new ArrayList<>();

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public List<RefProp> getRefProps() {
        return refProps;
    }

    public void setRefProps(List<RefProp> refProps) {
        this.refProps = refProps;
    }

    @Override
    protected BasedataProp newProperty(String name) {
        return new BasedataProp(name, baseEntityId);
    }
}
