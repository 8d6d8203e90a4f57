/*
 * Stand-in for the platform's decimal field metadata (kd.bos.metadata.entity.commonfield.DecimalField).
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;

public class DecimalField extends Field<DecimalProp> {

    private int precision = 23;
    private int scale = 10;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    protected DecimalProp newProperty(String name) {
        return new DecimalProp(name);
    }
}
