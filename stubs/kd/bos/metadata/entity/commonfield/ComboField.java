/*
 * Stand-in for the platform's drop-down field metadata (kd.bos.metadata.entity.commonfield.ComboField):
 * a text field whose values are its items' values.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.ComboProp;

public class ComboField extends Field<ComboProp> {

    private int maxLength = 50;
    private List<ComboItem> items = new ArrayList<>();

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    protected ComboProp newProperty(String name) {
        return new ComboProp(name);
    }
}
