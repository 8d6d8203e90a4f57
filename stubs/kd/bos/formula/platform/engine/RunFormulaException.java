/*
 * Stand-in for the platform's formula run error (kd.bos.formula.platform.engine.RunFormulaException):
 * a formula that could not be parsed or run; the cause holds the interpreter's error.
 */
package kd.bos.formula.platform.engine;

public class RunFormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
