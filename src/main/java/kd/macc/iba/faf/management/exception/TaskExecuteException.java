/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package kd.macc.iba.faf.management.exception;

/**
 * @desc 任务执行异常
 */
public class TaskExecuteException extends RuntimeException {

    public TaskExecuteException(String message) {
        super(message);
    }
}
