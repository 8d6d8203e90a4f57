/*
 * Stand-in for the platform's common error codes (kd.bos.exception.BosErrorCode).
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
}
