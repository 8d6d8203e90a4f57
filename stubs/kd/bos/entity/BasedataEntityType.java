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

    /** The property holding a record's number: "number" where the type has it. */
    public String getNumberProperty() {
        return getProperty("number") != null ? "number" : null;
    }

    /** The property holding a record's name: "name" where the type has it. */
    public String getNameProperty() {
        return getProperty("name") != null ? "name" : null;
    }
}
