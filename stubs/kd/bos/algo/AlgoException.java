/*
 * Stand-in for the platform's data set engine error (kd.bos.algo.AlgoException): a bad expression,
 * an unknown field, a missing or expired cache.
 */
package kd.bos.algo;

public class AlgoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
