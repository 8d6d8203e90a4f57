/*
 * Raised by the lexer and the parser when the formula text does not follow the grammar. It keeps
 * the span of the offending text as character positions, both inclusive.
 */
package kd.macc.iba.faf.formula.exception;

/**
 * 公式语法错误异常。
 */
public class SyntaxErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int startPosition;
    private final int endPosition;

    public SyntaxErrorException(int startPosition, int endPosition, String message) {
        super(message);
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }
}
