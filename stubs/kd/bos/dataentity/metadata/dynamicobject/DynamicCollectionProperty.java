/*
 * Stand-in for the platform's collection property (kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty):
 * the rows of an entry, stored in their own table with their parent's id.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }
    public DynamicObjectType getItemType() { return itemType; }
    public void setItemType(DynamicObjectType itemType) { this.itemType = itemType; }
}
