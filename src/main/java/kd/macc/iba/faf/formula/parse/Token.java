/*
 * One lexical unit: its type, its text and its span in the input as character positions, both
 * inclusive.
 */
package kd.macc.iba.faf.formula.parse;

/**
 * 词法单元。
 */
public class Token {
    private final TokenType type;
    private final String value;
    private final int startPosition;
    private final int endPosition;

    public Token(TokenType type, String value, int startPosition, int endPosition) {
        this.type = type;
        this.value = value;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public TokenType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    @Override
    public String toString() {
        return type + " '" + value + "' at " + startPosition;
    }
}
