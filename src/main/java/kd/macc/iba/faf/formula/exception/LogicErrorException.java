/*
 * Raised when a formula parses but breaks a rule of its functions or indexes: an unknown function,
 * a wrong argument count, a non-integral offset or exponent, or a cyclic composite index. Callers
 * pass 0,0 as the span when no source position is known.
 */
package kd.macc.iba.faf.formula.exception;

/**
 * 公式逻辑错误异常。
 */
public class LogicErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int startPosition;
    private final int endPosition;

    public LogicErrorException(int startPosition, int endPosition, String message) {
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
