/*
 * Stand-in for the platform's whole-number field metadata (kd.bos.metadata.entity.commonfield.LongField).
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.LongProp;

public class LongField extends Field<LongProp> {

    @Override
    protected LongProp newProperty(String name) {
        return new LongProp(name);
    }
}
