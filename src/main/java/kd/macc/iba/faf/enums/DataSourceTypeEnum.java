/*
 * Data source types keyed by the text codes "1" to "7", each with a localized caption and the
 * import source used for its dimensions and measures. getEnum finds a type by its code and getText
 * loads the caption. getImportSystemSourceTypeEnum gives the import source, which is null for
 * types that import none.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 数据源类型（数据源配置 iba_datasourceconfig.datasource_type）
 */
public enum DataSourceTypeEnum {

    /**
     * Only BIZVOUCHER, BCM and EPM name an import source; the other four leave it null.
     */
    VOUCHER("1", new MultiLangEnumBridge("总账凭证", "DataSourceTypeEnum_0", "macc-faf-business"), null),
    BIZVOUCHER("2", new MultiLangEnumBridge("业务凭证", "DataSourceTypeEnum_1", "macc-faf-business"), ImportSystemSourceTypeEnum.ASSTACT),
    TEMPPORARY("3", new MultiLangEnumBridge("临时表", "DataSourceTypeEnum_2", "macc-faf-business"), null),
    GLBALANCE("4", new MultiLangEnumBridge("总账余额", "DataSourceTypeEnum_3", "macc-faf-business"), null),
    INV_PERIODBALANCE("5", new MultiLangEnumBridge("存货期间余额", "DataSourceTypeEnum_4", "macc-faf-business"), null),
    BCM("6", new MultiLangEnumBridge("合并报表", "DataSourceTypeEnum_5", "macc-faf-business"), ImportSystemSourceTypeEnum.BCM),
    EPM("7", new MultiLangEnumBridge("预算", "DataSourceTypeEnum_6", "macc-faf-business"), ImportSystemSourceTypeEnum.EPM),
    ;

    private final String code;

    private final MultiLangEnumBridge text;

    /**
     * 维度、度量从该类数据源导入时的导入来源；null 表示该类数据源不导入维度和度量
     */
    private final ImportSystemSourceTypeEnum importSystemSourceTypeEnum;

    DataSourceTypeEnum(String code, MultiLangEnumBridge text, ImportSystemSourceTypeEnum importSystemSourceTypeEnum) {
        this.code = code;
        this.text = text;
        this.importSystemSourceTypeEnum = importSystemSourceTypeEnum;
    }

    public static DataSourceTypeEnum getEnum(String code) {
        for (DataSourceTypeEnum value : values()) {
            // Codes are compared exactly, so " 1" matches nothing. A null code gives null because
            // equals(null) is false.
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        // The caption is loaded on each call rather than stored as text.
        return text.loadKDString();
    }

    public ImportSystemSourceTypeEnum getImportSystemSourceTypeEnum() {
        return importSystemSourceTypeEnum;
    }
}
