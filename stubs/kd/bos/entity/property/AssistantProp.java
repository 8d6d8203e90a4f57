/*
 * Stand-in for the platform's assistant data property (kd.bos.entity.property.AssistantProp): a
 * reference to an assistant data detail (bos_assistantdata_detail) of one assistant data type.
 */
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    private String asstTypeId;

    public AssistantProp() {
    }

    public AssistantProp(String name) {
        super(name, "bos_assistantdata_detail");
    }

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
