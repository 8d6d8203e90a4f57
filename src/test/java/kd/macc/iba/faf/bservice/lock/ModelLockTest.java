/*
 * Checks that two locks of different types on the same model exclude each other, and that the
 * refused caller's LockException names the holder's operation. Get-value and index model locks are
 * tried, released and force-released. The analysis model lock also reports through existLock
 * whether anyone holds it, including when asked from another handle.
 */
package kd.macc.iba.faf.bservice.lock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.designer.ModelFixture;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;

class ModelLockTest {

    @Test
    void aSecondHolderIsRefusedNamingTheFirst() throws Exception {
        new ModelFixture();
        DynamicObject getv = ModelFixture.save("iba_getvaluemodel", "number", "G01", "tablenumber", "iba_getvsales");
        GetValueModelDLock fetch = GetValueModelDLock.create(GetValueModelBusinessDynamic.create(getv), IndexModelLockType.LOCK_SYNCDATA);
        GetValueModelDLock save = GetValueModelDLock.create(GetValueModelBusinessDynamic.create(getv), IndexModelLockType.LOCK_SAVE_MODEL);
        assertTrue(fetch.tryLock());
        // The message names the holder's operation, 数据获取, rather than the save the caller asked
        // for.
        assertTrue(assertThrows(LockException.class, save::tryLock).getMessage().contains("数据获取"));
        assertThrows(LockException.class, save::validLock);
        fetch.unlock();
        // validLock passes once the other holder has unlocked.
        save.validLock();
        assertTrue(save.tryLock());
        save.unlock();

        DynamicObject index = ModelFixture.save("iba_indexmodel", "number", "I01", "tablenumber", "im_sales");
        IndexModelDLock first = IndexModelDLock.create(IndexModelBusinessDynamic.create(index), IndexModelLockType.LOCK_SAVE_MODEL);
        IndexModelDLock second = IndexModelDLock.create(IndexModelBusinessDynamic.create(index), IndexModelLockType.LOCK_SYNCDATA);
        assertTrue(first.tryLock());
        assertTrue(assertThrows(LockException.class, second::tryLock).getMessage().contains("保存模型"));
        // forceUnlock on the holder frees the lock for the second handle.
        first.forceUnlock();
        assertTrue(second.tryLock());
        second.unlock();
    }

    @Test
    void analysisModelLockTellsWhoHoldsIt() throws Exception {
        ModelFixture data = new ModelFixture();
        ModelDLock sync = ModelDLock.create(data.model, ModelLockType.LOCK_SYNCDATA);
        ModelDLock upgrade = ModelDLock.create(data.model, ModelLockType.LOCK_UPDATE_MODEL_HASHDIM);
        assertFalse(upgrade.existLock());
        sync.lock();
        assertTrue(upgrade.existLock());
        assertTrue(assertThrows(LockException.class, upgrade::lock).getMessage().contains("数据获取"));
        // Unlocking a lock that upgrade never acquired leaves sync's lock held.
        upgrade.unlock();
        assertTrue(sync.existLock());
        sync.unlock();
        upgrade.lock();
        upgrade.unlock();
        // Checked from the sync handle after both holders have released.
        assertFalse(sync.existLock());
    }
}
