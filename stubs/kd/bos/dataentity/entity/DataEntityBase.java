/*
 * Stand-in for the platform's base of data entities (kd.bos.dataentity.entity.DataEntityBase): an
 * entity with a primary key value.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
