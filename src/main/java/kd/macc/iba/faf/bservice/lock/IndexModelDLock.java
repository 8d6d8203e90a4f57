/*
 * Guards an index model with a distributed lock keyed on the model's table number, mirroring the
 * value-fetch model lock. An instance from create acquires through tryLock, which throws a
 * LockException that names the current holder's description when the key is taken. validLock only
 * tests whether the key is held. unlock releases this instance's own locks and forceUnlock clears
 * the key for everyone. The class is not AutoCloseable, so callers must call unlock themselves,
 * typically in a finally block.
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
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;

public final class IndexModelDLock {
    private static final Log logger = LogFactory.getLog(IndexModelDLock.class);
    private final IndexModelBusinessDynamic indexModel;
    private final IndexModelLockType lockType;
    /**
     * Only locks acquired by tryLock are added here, which limits unlock to this instance's own
     * acquisitions.
     */
    private final List<DLock> lockList;

    private IndexModelDLock(IndexModelBusinessDynamic indexModel, IndexModelLockType lockType) {
        this.indexModel = indexModel;
        this.lockType = lockType;
        this.lockList = new ArrayList<>();
    }

    public static IndexModelDLock create(IndexModelBusinessDynamic indexModel, IndexModelLockType lockType) {
        return new IndexModelDLock(indexModel, lockType);
    }

    private String buildLockKey() {
        // For example, table number IM01 yields macc/faf/im/IM01, a namespace separate from the
        // value-fetch model keys.
        return String.format("macc/faf/im/%s", indexModel.getTableNumber());
    }

    private String buidlTip(DLockInfo lockByModel) {
        String lockDesc = "";
        if (lockByModel != null) {
            lockDesc = lockByModel.getDesc();
        }
        return String.format(ResManager.loadKDString("指标模型正在%s，请稍后重试。", "IndexModelDLock_0", "macc-faf-business", new Object[0]), lockDesc);
    }

    /**
     * Exact mode is a plain map lookup. Prefix mode returns the first strictly longer key
     * beginning with searchKey, or null.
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
        // On success the lock is remembered for unlock. On timeout the holder's registered
        // description, when still present, goes into the error text.
        if (dLock.tryLock(1000L)) {
            lockList.add(dLock);
            return true;
        } else {
            DLockInfo lockByModel = findLockByModel(lockKey, true);
            if (lockByModel != null) {
                throw new LockException(buidlTip(lockByModel));
            }
            throw new LockException(ResManager.loadKDString("未获取到指标模型的分布式锁，请稍后重试。", "IndexModelDLock_1", "macc-faf-business", new Object[0]));
        }
    }

    /**
     * Any registered lock on the key makes this throw, including one held by the caller itself,
     * since ownership is not compared.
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
                // Failures are logged per lock so the remaining locks are still released.
                try {
                    dLock.unlock();
                } catch (Exception ex) {
                    logger.error("iba.exception.indexmodel.unlock", ex);
                }
            }
        }
    }

    public void forceUnlock() {
        try {
            String lockKey = buildLockKey();
            // Releases by key regardless of owner. Exceptions are swallowed after logging.
            DLock.forceUnlock(new String[]{lockKey});
        } catch (Exception ex) {
            logger.error("iba.exception.indexmodel.forceUnlock", ex);
        }
    }
}
