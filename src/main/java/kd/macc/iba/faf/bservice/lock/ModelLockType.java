/*
 * The kinds of work that take an analysis model's lock; the text of each becomes the lock's
 * description, shown to whoever is refused.
 */
package kd.macc.iba.faf.bservice.lock;

import kd.bos.dataentity.resource.ResManager;

public enum ModelLockType {

    LOCK_SYNCDATA("数据获取", "ModelLockType_0"),
    LOCK_SAVE_MODEL("保存模型", "ModelLockType_1"),
    LOCK_UPDATE_MODEL_HASHDIM("维度哈希升级", "ModelLockType_2");

    private final String desc;
    private final String descKey;

    ModelLockType(String desc, String descKey) {
        this.desc = desc;
        this.descKey = descKey;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, descKey, "macc-faf-business");
    }
}
