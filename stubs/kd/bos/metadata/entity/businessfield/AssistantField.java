/*
 * Stand-in for the platform's assistant data field metadata
 * (kd.bos.metadata.entity.businessfield.AssistantField): a reference to assistant data details
 * (bos_assistantdata_detail) of one assistant data type.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;

public class AssistantField extends BasedataField {

    private String asstTypeId;

    public AssistantField() {
        setBaseEntityId("bos_assistantdata_detail");
    }

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

    @Override
    protected BasedataProp newProperty(String name) {
        AssistantProp property = new AssistantProp(name);
        property.setAsstTypeId(asstTypeId);
        return property;
    }
}
