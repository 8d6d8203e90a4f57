/*
 * Status of a detail data row, keyed by the text codes "0" to "3" with localized captions. getEnum
 * resolves a code, and getLongCode gives the same code as a Long.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 明细数据状态（分析模型明细表 fdatastatus）
 */
public enum DataStatusEnum {

    SOURCE("0", new MultiLangEnumBridge("源数据", "DataStatusEnum_0", "macc-faf-business")),
    AMORTIZE("1", new MultiLangEnumBridge("摊销", "DataStatusEnum_1", "macc-faf-business")),
    OFF_AMORTIZE("2", new MultiLangEnumBridge("期末关闭", "DataStatusEnum_2", "macc-faf-business")),
    UNDO_AMORTIZE("3", new MultiLangEnumBridge("撤销摊销", "DataStatusEnum_3", "macc-faf-business")),
    ;

    private final String code;

    private final MultiLangEnumBridge text;

    DataStatusEnum(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }

    public static DataStatusEnum getEnum(String code) {
        for (DataStatusEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public Long getLongCode() {
        // Long.valueOf parses the text code, so SOURCE gives 0L and UNDO_AMORTIZE gives 3L. Every
        // code is a single digit, so the parse cannot fail.
        return Long.valueOf(code);
    }

    public String getText() {
        return text.loadKDString();
    }

    /**
     * 期末流程、期末关闭
     */
    public boolean isOffDataStatus() {
        // Only OFF_AMORTIZE counts; AMORTIZE and UNDO_AMORTIZE answer false.
        return this == OFF_AMORTIZE;
    }
}
