/*
 * Stand-in for the platform's drop-down (combo) property (ComboProp): a text value and its items.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicSimpleProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name, String.class);
    }

    /** The items, from the metadata spec "combo:value=name,value=name". */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
