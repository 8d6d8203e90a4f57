/*
 * Stand-in for the platform's background task kinds (kd.bos.ext.fi.thread.TaskType).
 */
package kd.bos.ext.fi.thread;

public enum TaskType {

    FAF_WORK_TASK
}
