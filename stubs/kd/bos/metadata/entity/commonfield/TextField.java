/*
 * Stand-in for the platform's text field metadata (kd.bos.metadata.entity.commonfield.TextField).
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.VarcharProp;

public class TextField extends Field<VarcharProp> {

    private int maxLength = 255;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected VarcharProp newProperty(String name) {
        return new VarcharProp(name);
    }
}
