/*
 * Lists the kinds of work that take a model lock, one for fetching data and one for saving the
 * model. Each constant carries localized text that becomes the lock description shown to blocked
 * users.
 */
package kd.macc.iba.faf.bservice.lock;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.macc.iba.faf.enums.FAFCodeEnum;

public enum IndexModelLockType implements FAFCodeEnum {

    LOCK_SYNCDATA(new MultiLangEnumBridge("数据获取", "IndexModelLockType_0", "macc-faf-business")),//指标模型数据获取锁
    LOCK_SAVE_MODEL(new MultiLangEnumBridge("保存模型", "IndexModelLockType_1", "macc-faf-business"));//指标模型保存数据锁

    private final MultiLangEnumBridge desc;

    IndexModelLockType(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    /**
     * Matches on the constant name, because getCode returns name(). An unknown or null code
     * returns null.
     */
    public static IndexModelLockType getEnum(String code) {
        for (IndexModelLockType value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return this.name();
    }

    public String getDesc() {
        return desc.loadKDString();
    }

}
