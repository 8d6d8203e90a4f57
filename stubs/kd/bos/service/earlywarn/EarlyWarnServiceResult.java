/*
 * Stand-in for the platform's early-warning run result (kd.bos.service.earlywarn.EarlyWarnServiceResult):
 * the end state and a message.
 */
package kd.bos.service.earlywarn;

import java.io.Serializable;

public class EarlyWarnServiceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        SUCCESS, FAILURE
    }

    private final Status status;
    private final String message;

    public EarlyWarnServiceResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
