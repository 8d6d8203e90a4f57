/*
 * Stand-in for the platform's long text property (TextProp).
 */
package kd.bos.entity.property;


public class TextProp extends VarcharProp {

    public TextProp() {
    }

    public TextProp(String name) {
        super(name);
    }
}
