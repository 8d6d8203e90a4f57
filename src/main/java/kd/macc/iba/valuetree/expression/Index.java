/*
 * An index card of a value tree formula, by its index id.
 */
package kd.macc.iba.valuetree.expression;

public class Index implements Expression {

    /** 指标ID */
    private final String id;

    public Index(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
