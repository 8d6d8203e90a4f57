/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package kd.macc.iba.faf.management.exception;

/**
 * @desc 任务管理对象初始化异常
 */
public class TaskInitException extends RuntimeException {

    public TaskInitException(String message) {
        super(message);
    }
}
