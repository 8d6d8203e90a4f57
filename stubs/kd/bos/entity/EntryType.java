/*
 * Stand-in for the platform's EntryType (kd.bos.entity.EntryType): an entry's row type.
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
