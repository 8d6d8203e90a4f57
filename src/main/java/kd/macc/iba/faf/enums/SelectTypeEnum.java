/*
 * Ways a scheme's measure row takes its value, each with a text code "1" to "5" and a localized
 * caption. Each can be turned into a combo item.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.field.ComboItem;

/**
 * 取数方案度量映射的选取方式（measuremapentry.selecttype）
 */
public enum SelectTypeEnum {

    CONDITION("1", new MultiLangEnumBridge("条件", "SelectTypeEnum_0", "macc-faf-business")),
    CONSTANT("2", new MultiLangEnumBridge("常量", "SelectTypeEnum_1", "macc-faf-business")),
    MEASUREFIELD("3", new MultiLangEnumBridge("度量字段", "SelectTypeEnum_2", "macc-faf-business")),
    DIMMEASUREFIELD("4", new MultiLangEnumBridge("辅助项度量字段", "SelectTypeEnum_3", "macc-faf-business")),
    /**
     * COL2ROW shares code "5" with DimensionSelectTypeEnum.COL2ROW, but the two are stored in
     * different fields, selecttype and dimensionselecttype.
     */
    COL2ROW("5", new MultiLangEnumBridge("列转行", "SelectTypeEnum_4", "macc-faf-business")),
    ;

    private final String code;

    private final MultiLangEnumBridge text;

    SelectTypeEnum(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text.loadKDString();
    }

    public ComboItem toComboItem() {
        // The item shows the caption loaded at call time and holds the code as its value.
        return new ComboItem(new LocaleString(getText()), code);
    }
}
