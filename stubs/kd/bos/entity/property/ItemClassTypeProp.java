/*
 * Stand-in for the platform's type property of a multi-type base-data field
 * (kd.bos.entity.property.ItemClassTypeProp): text holding the referenced entity's number, one of
 * its item types.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class ItemClassTypeProp extends TextProp {

    private List<String> itemTypes = new ArrayList<>();

    public ItemClassTypeProp() {
    }

    public ItemClassTypeProp(String name) {
        super(name);
    }

    public List<String> getItemTypes() {
        return itemTypes;
    }

    public void setItemTypes(List<String> itemTypes) {
        this.itemTypes = itemTypes;
    }
}
