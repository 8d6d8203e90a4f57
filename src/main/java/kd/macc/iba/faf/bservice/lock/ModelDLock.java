/*
 * The distributed lock of one analysis model, keyed by the model's id, so that one data fetch,
 * model save or upgrade runs on a model at a time. lock takes it or throws a LockException naming
 * what the holder is doing; existLock tells whether anyone holds it; unlock gives back what this
 * object took.
 */
package kd.macc.iba.faf.bservice.lock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;

public final class ModelDLock {

    private final String lockKey;
    private final ModelLockType lockType;
    private DLock dLock;

    private ModelDLock(DynamicObject model, ModelLockType lockType) {
        this.lockKey = String.format("macc/faf/model/%s", model.getPkValue());
        this.lockType = lockType;
    }

    public static ModelDLock create(DynamicObject model, ModelLockType lockType) {
        return new ModelDLock(model, lockType);
    }

    public void lock() throws LockException {
        DLock lock = DLock.create(lockKey, lockType.getDesc());
        if (!lock.tryLock(1000L)) {
            DLockInfo holder = DLock.getAllLockInfo().get(lockKey);
            throw new LockException(String.format(ResManager.loadKDString("分析模型正在%s，请稍后重试。", "ModelDLock_0",
                    "macc-faf-business"), holder == null ? "" : holder.getDesc()));
        }
        dLock = lock;
    }

    public boolean existLock() {
        return DLock.getAllLockInfo().containsKey(lockKey);
    }

    public void unlock() {
        if (dLock != null) {
            dLock.unlock();
            dLock = null;
        }
    }
}
