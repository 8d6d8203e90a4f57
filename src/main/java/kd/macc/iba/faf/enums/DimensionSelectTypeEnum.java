/*
 * Ways a scheme's dimension row takes its value, each with a text code and a localized caption.
 * Each can be turned into a combo item for a form field.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.field.ComboItem;

/**
 * 取数方案维度映射的选取方式（dimensionmapentry.dimensionselecttype）
 */
public enum DimensionSelectTypeEnum {

    /**
     * The codes skip "4", running "1", "2", "3", "5", "6", so a stored "4" matches no constant.
     * MAPPING's "2" is the literal that FAFDataSyncTaskBuilder tests.
     */
    SOURCE_DIMENSION("1", new MultiLangEnumBridge("来源维度", "DimensionSelectTypeEnum_0", "macc-faf-business")),
    MAPPING("2", new MultiLangEnumBridge("映射", "DimensionSelectTypeEnum_1", "macc-faf-business")),
    CONSTANT("3", new MultiLangEnumBridge("常量", "DimensionSelectTypeEnum_2", "macc-faf-business")),
    COL2ROW("5", new MultiLangEnumBridge("列转行", "DimensionSelectTypeEnum_3", "macc-faf-business")),
    MAPPING_DIM("6", new MultiLangEnumBridge("映射维度", "DimensionSelectTypeEnum_4", "macc-faf-business")),
    ;

    private final String code;

    private final MultiLangEnumBridge text;

    DimensionSelectTypeEnum(String code, MultiLangEnumBridge text) {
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
