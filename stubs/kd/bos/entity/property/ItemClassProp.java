/*
 * Stand-in for the platform's multi-type base-data property (kd.bos.entity.property.ItemClassProp):
 * a reference whose target entity is named by the value of its type property.
 */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public ItemClassProp() {
    }

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
