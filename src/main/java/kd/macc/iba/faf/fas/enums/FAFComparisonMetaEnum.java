/*
 * Names the three base values an index is computed for. Each carries the code used as a link map
 * key, the result column prefix and a localized suffix for captions.
 */
package kd.macc.iba.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基础取值类型：本期、上年同期、上期。
 * 每种取值单独计算一次指标，结果列名为前缀加指标编码；编码同时是联动期间映射的键。
 */
public enum FAFComparisonMetaEnum {
    NONE("0", "_index_", ""),
    LAST_YEAR("1", "_lastyear_", "（上年同期）"),
    LAST_PERIOD("2", "_lastperiod_", "（上期）");

    private final String code;
    private final String prefix;
    private final String description;

    FAFComparisonMetaEnum(String code, String prefix, String description) {
        this.code = code;
        this.prefix = prefix;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getDescription() {
        // NONE has an empty description, which is returned as is without a resource lookup.
        if (description.isEmpty()) {
            return description;
        }
        return ResManager.loadKDString(description, "FAFComparisonMetaEnum_" + code, "macc-faf-business", new Object[0]);
    }

    public boolean eq(FAFComparisonMetaEnum meta) {
        return this == meta;
    }
}
