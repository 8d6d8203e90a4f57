/*
 * Stand-in for the platform's distributed lock record (kd.bos.dlock.DLockInfo): a held lock's key
 * and the description its holder gave.
 */
package kd.bos.dlock;

public class DLockInfo {

    private final String key;
    private final String desc;

    DLockInfo(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }
}
