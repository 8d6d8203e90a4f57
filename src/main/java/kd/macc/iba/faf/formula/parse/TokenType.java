/*
 * Token kinds the Parser dispatches on; it tells +, -, * and / apart by the OPERATOR token's
 * value.
 */
package kd.macc.iba.faf.formula.parse;

/**
 * 词法单元的类型。
 */
public enum TokenType {
    NUMBER, OPERATOR, FUNCTION, VARIABLE, LEFT_PAREN, RIGHT_PAREN, COMMA
}
