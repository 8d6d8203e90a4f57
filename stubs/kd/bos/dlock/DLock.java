/*
 * Stand-in for the platform's distributed lock (kd.bos.dlock.DLock), held in this process: a key
 * is held by at most one DLock object at a time, whatever thread asks, so a second lock object on
 * the same key waits and then fails. getAllLockInfo lists the held keys with their holders'
 * descriptions.
 */
package kd.bos.dlock;

import java.util.LinkedHashMap;
import java.util.Map;

public class DLock {

    private static final Map<String, DLock> HELD = new LinkedHashMap<>();

    private final String key;
    private final String desc;

    private DLock(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, desc);
    }

    /** Takes the key if it is free or becomes free within the wait; false if another holds it. */
    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        synchronized (HELD) {
            while (true) {
                DLock holder = HELD.get(key);
                if (holder == null || holder == this) {
                    HELD.put(key, this);
                    return true;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /** Gives the key back if this object holds it. */
    public void unlock() {
        synchronized (HELD) {
            if (HELD.get(key) == this) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }

    public static Map<String, DLockInfo> getAllLockInfo() {
        Map<String, DLockInfo> infos = new LinkedHashMap<>();
        synchronized (HELD) {
            for (DLock lock : HELD.values()) {
                infos.put(lock.key, new DLockInfo(lock.key, lock.desc));
            }
        }
        return infos;
    }

    /** Frees the keys whoever holds them. */
    public static void forceUnlock(String[] keys) {
        synchronized (HELD) {
            for (String key : keys) {
                HELD.remove(key);
            }
            HELD.notifyAll();
        }
    }
}
