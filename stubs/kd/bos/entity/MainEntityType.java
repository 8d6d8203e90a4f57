/*
 * Stand-in for the platform's MainEntityType (kd.bos.entity.MainEntityType): a main entity's type (bills and base data).
 */
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
