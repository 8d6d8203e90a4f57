/*
 * Stand-in for the platform's SubEntryType (kd.bos.entity.SubEntryType): a sub-entry's row type.
 */
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
