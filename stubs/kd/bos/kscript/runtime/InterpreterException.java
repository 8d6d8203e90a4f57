/*
 * Stand-in for the platform's script interpreter error (kd.bos.kscript.runtime.InterpreterException):
 * a failure while running a script, with the failure that caused it.
 */
package kd.bos.kscript.runtime;

public class InterpreterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InterpreterException(String message, Throwable cause) {
        super(message, cause);
    }
}
