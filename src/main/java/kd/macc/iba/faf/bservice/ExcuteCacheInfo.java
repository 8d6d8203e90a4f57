/*
 * One progress report of a long-running request: how many tasks it has, what succeeded, an error
 * or a message, and how far it is (percent).
 */
package kd.macc.iba.faf.bservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExcuteCacheInfo implements Serializable {

    private static final long serialVersionUID = -5395707227016419215L;

    /**
     * Zero counts as unset: ExecuteCache.save then keeps the count stored before.
     */
    private int taskCount;
    /**
     * Never null; getSuccesses returns this live list, and save puts earlier successes at its
     * front.
     */
    private final List<String> successes = new ArrayList<>();
    /**
     * Null means this report carries no error, and save then keeps the earlier one.
     */
    private String erroMessage;
    private String message;
    /**
     * A percent; save keeps the larger of the stored and the new value, so it never goes back.
     */
    private int progress;

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public void addSuccess(String success) {
        successes.add(success);
    }

    public String getErroMessage() {
        return erroMessage;
    }

    public void setErroMessage(String erroMessage) {
        this.erroMessage = erroMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public String toString() {
        // %% prints one percent sign; unset messages print as null.
        return String.format("tasks %d, progress %d%%, successes %s, error %s, message %s", taskCount, progress,
                successes, erroMessage, message);
    }
}
