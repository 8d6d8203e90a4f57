/*
 * An operand of a value tree formula: an index card (Index) or the operation of two operands (BinaryOperation).
 */
package kd.macc.iba.valuetree.expression;

public interface Expression {
}
