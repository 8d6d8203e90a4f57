/*
 * Guards work on a value-fetch model with a cluster-wide distributed lock whose key comes from the
 * model's table number. Callers get an instance from create and call tryLock, which either records
 * the acquired DLock or throws a LockException with a localized message. If another holder is
 * registered under the key, the message names that holder's description. validLock only checks
 * whether the key is held and acquires nothing. unlock releases what this instance acquired, and
 * close calls unlock so try-with-resources works. forceUnlock clears the key no matter who holds
 * it.
 */
package kd.macc.iba.faf.bservice.lock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;

public final class GetValueModelDLock implements AutoCloseable {
    private static final Log logger = LogFactory.getLog(GetValueModelDLock.class);
    private final GetValueModelBusinessDynamic businessDynamic;
    private final IndexModelLockType lockType;
    /**
     * Holds only locks that tryLock acquired, so unlock never releases a lock this instance did
     * not obtain.
     */
    private final List<DLock> lockList;

    private GetValueModelDLock(GetValueModelBusinessDynamic businessDynamic, IndexModelLockType lockType) {
        this.businessDynamic = businessDynamic;
        this.lockType = lockType;
        this.lockList = new ArrayList<>();
    }

    public static GetValueModelDLock create(GetValueModelBusinessDynamic businessDynamic, IndexModelLockType lockType) {
        return new GetValueModelDLock(businessDynamic, lockType);
    }

    private String buildLockKey() {
        // For example, table number T001 gives the key macc/iba/getvmodel/T001, so every instance
        // for the same model competes for one lock.
        return String.format("macc/iba/getvmodel/%s", businessDynamic.getTableNumber());
    }

    private String buidlTip(DLockInfo lockByModel) {
        String lockDesc = "";
        if (lockByModel != null) {
            lockDesc = lockByModel.getDesc();
        }
        return String.format(ResManager.loadKDString("取值模型正在%s，请稍后重试。", "GetValueModelDLock_0", "macc-faf-business", new Object[0]), lockDesc);
    }

    /**
     * With equals true this is an exact key lookup in the global lock table. Otherwise it returns
     * the first key that starts with searchKey but is longer than it, or null when there is none.
     */
    private DLockInfo findLockByModel(String searchKey, boolean equals) {
        Map<String, DLockInfo> allLockInfo = DLock.getAllLockInfo();
        if (equals) {
            return allLockInfo.get(searchKey);
        }
        Set<Map.Entry<String, DLockInfo>> entries = allLockInfo.entrySet();
        for (Map.Entry<String, DLockInfo> entry : entries) {
            String key = entry.getKey();
            if (!key.equals(searchKey) && key.startsWith(searchKey)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public boolean tryLock() throws LockException {
        String lockKey = buildLockKey();
        DLock dLock = DLock.create(lockKey, lockType.getDesc());
        // The lock is created with the lock type's description, so a competing caller's failure
        // message can show what this holder is doing.
        if (dLock.tryLock(1000L)) {
            lockList.add(dLock);
            return true;
        } else {
            // When the wait runs out, the holder's info is looked up by exact key. If the holder
            // has already released by then, the generic message is used.
            DLockInfo lockByModel = findLockByModel(lockKey, true);
            if (lockByModel != null) {
                throw new LockException(buidlTip(lockByModel));
            }
            throw new LockException(ResManager.loadKDString("未获取到取值模型的分布式锁，请稍等重试。", "GetValueModelDLock_1", "macc-faf-business", new Object[0]));
        }
    }

    /**
     * Throws whenever any lock exists on the key, including one held by this same instance,
     * because the lookup does not check the owner.
     */
    public void validLock() throws LockException {
        String lockKey = buildLockKey();
        DLockInfo lockByModel = findLockByModel(lockKey, true);
        if (lockByModel != null) {
            throw new LockException(buidlTip(lockByModel));
        }
    }

    public void unlock() {
        if (!lockList.isEmpty()) {
            for (DLock dLock : lockList) {
                // Each release is tried separately and any failure is logged, so one failing lock
                // does not stop the rest from being released.
                try {
                    dLock.unlock();
                } catch (Exception ex) {
                    logger.error("iba.exception.getvmodel.unlock", ex);
                }
            }
        }
    }

    public void forceUnlock() {
        try {
            String lockKey = buildLockKey();
            // Works on the key alone rather than on lockList, so it also clears locks taken by
            // other instances or nodes. Errors are logged and never thrown.
            DLock.forceUnlock(new String[]{lockKey});
        } catch (Exception ex) {
            logger.error("iba.exception.getvmodel.forceUnlock", ex);
        }
    }

    @Override
    public void close() throws Exception {
        this.unlock();
    }
}
