/*
 * Stand-in for the platform's job timeout (kd.bos.algox.RunningTimeoutException): the job ran past
 * the time its commit allowed.
 */
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RunningTimeoutException(String message) {
        super(message);
    }
}
