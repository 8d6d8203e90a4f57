/*
 * Stand-in for the platform's BasedataEntityType (kd.bos.entity.BasedataEntityType): a base-data entity's type.
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
