/*
 * One operation of a value tree formula: left operand, operator, right operand.
 */
package kd.macc.iba.valuetree.expression;

/**
 * Holds its two operands and operator in final fields, so an operation never changes once built;
 * nested operands form the formula's tree.
 */
public class BinaryOperation implements Expression {

    private final Expression left;

    private final Operator operator;

    private final Expression right;

    public BinaryOperation(Expression left, Operator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Operator getOperator() {
        return operator;
    }

    public Expression getRight() {
        return right;
    }

    /**
     * Wraps every operation in parentheses so nesting shows in the text: (a + b) as left operand
     * of * c prints "((a + b) * c)".
     */
    @Override
    public String toString() {
        return "(" + left + " " + operator.getSymbol() + " " + right + ")";
    }
}
