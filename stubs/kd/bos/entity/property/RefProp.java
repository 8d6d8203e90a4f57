/*
 * Stand-in for the platform's reference display property (kd.bos.entity.property.RefProp): a
 * property of the referenced record that a base data field carries along, by name.
 */
package kd.bos.entity.property;

public class RefProp {

    private String name;

    public RefProp() {
    }

    public RefProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
