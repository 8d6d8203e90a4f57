/*
 * Stand-in for the platform's multi-reference value (kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection):
 * one row per referenced record, each holding it under "fbasedataid" and its id under "fbasedataid_id".
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        super(itemType, parent);
    }
}
