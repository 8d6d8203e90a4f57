/*
 * Stand-in for the platform's flex (accounting dimension combination) property
 * (kd.bos.entity.property.FlexProp): a reference to a combination record (hg); the flex type id
 * tells which combination table holds its values (1 auxiliary properties, 2 accounting dimensions).
 */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

    private Integer flexTypeId;

    public FlexProp() {
    }

    public FlexProp(String name, String baseEntityId, Integer flexTypeId) {
        super(name, baseEntityId);
        this.flexTypeId = flexTypeId;
    }

    public Integer getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(Integer flexTypeId) {
        this.flexTypeId = flexTypeId;
    }
}
