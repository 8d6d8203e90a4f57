/*
 * Lists the comparison types a result can show. Each has a code, a localized name, the base type
 * that picks its column prefix, and the set of base values it is computed from. getEnum resolves
 * codes from parameters or risk items, needLinkMap and the base set tell callers which extra
 * periods to load, and getFieldName and getCaption name and title the result column added for each
 * type.
 */
package kd.macc.iba.faf.fas.enums;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 同环比类型。每种类型由若干基础取值（FAFComparisonMetaEnum）算出，结果列名为 getFieldName。
 */
public enum FAFComparisonEnum {
    /** 本期值 */
    C_00("C-00", "本期值", FAFComparisonMetaEnum.NONE, EnumSet.of(FAFComparisonMetaEnum.NONE)),
    /** 同比增长率：(本期 - 上年同期) / |上年同期| */
    C_01("C-01", "同比增长率", FAFComparisonMetaEnum.LAST_YEAR, EnumSet.of(FAFComparisonMetaEnum.NONE, FAFComparisonMetaEnum.LAST_YEAR)),
    /** 同比增减额：本期 - 上年同期 */
    C_02("C-02", "同比增减额", FAFComparisonMetaEnum.LAST_YEAR, EnumSet.of(FAFComparisonMetaEnum.NONE, FAFComparisonMetaEnum.LAST_YEAR)),
    /** 环比增长率：(本期 - 上期) / |上期| */
    C_03("C-03", "环比增长率", FAFComparisonMetaEnum.LAST_PERIOD, EnumSet.of(FAFComparisonMetaEnum.NONE, FAFComparisonMetaEnum.LAST_PERIOD)),
    /** 环比增减额：本期 - 上期 */
    C_04("C-04", "环比增减额", FAFComparisonMetaEnum.LAST_PERIOD, EnumSet.of(FAFComparisonMetaEnum.NONE, FAFComparisonMetaEnum.LAST_PERIOD)),
    /** 上年同期值 */
    C_05("C-05", "上年同期值", FAFComparisonMetaEnum.LAST_YEAR, EnumSet.of(FAFComparisonMetaEnum.LAST_YEAR)),
    /** 上期值 */
    C_06("C-06", "上期值", FAFComparisonMetaEnum.LAST_PERIOD, EnumSet.of(FAFComparisonMetaEnum.LAST_PERIOD));

    private final String code;
    private final String name;
    private final FAFComparisonMetaEnum metaEnum;
    private final Set<FAFComparisonMetaEnum> baseComparisonTypeSet;

    FAFComparisonEnum(String code, String name, FAFComparisonMetaEnum metaEnum, Set<FAFComparisonMetaEnum> baseComparisonTypeSet) {
        this.code = code;
        this.name = name;
        this.metaEnum = metaEnum;
        // Exposes the set only as an unmodifiable view, so callers cannot alter a constant's
        // bases.
        this.baseComparisonTypeSet = Collections.unmodifiableSet(baseComparisonTypeSet);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The resource key comes from the ordinal, so reordering the constants changes which
        // translation each name gets.
        return ResManager.loadKDString(name, "FAFComparisonEnum_" + ordinal(), "macc-faf-business", new Object[0]);
    }

    /**
     * 结果集中该类型的列名：_c 加编码的数字部分加 _（C-02 即 _c02_），风险扫描按此读取
     */
    public String getFieldName() {
        return "_c" + code.substring(2) + "_";
    }

    /**
     * 决定列名的基础取值类型
     */
    public FAFComparisonMetaEnum getMetaEnum() {
        return metaEnum;
    }

    public Set<FAFComparisonMetaEnum> getBaseComparisonTypeSet() {
        return baseComparisonTypeSet;
    }

    /**
     * 是否需要本期以外的期间（联动期间映射）
     */
    public boolean needLinkMap() {
        // Returns true as soon as a base other than NONE appears, so only C-00 returns false.
        for (FAFComparisonMetaEnum meta : baseComparisonTypeSet) {
            if (meta != FAFComparisonMetaEnum.NONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按编码取类型；风险项目的取值类型只写编码的数字部分（"00" 即 C-00）
     */
    public static FAFComparisonEnum getEnum(String code) {
        for (FAFComparisonEnum value : values()) {
            // A null code matches nothing and ends in the exception, as does a code with extra
            // spaces or different case.
            if (value.code.equals(code) || value.code.equals("C-" + code)) {
                return value;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的比较类型：%s。",
                "FAFComparisonEnum_7", "macc-faf-business", new Object[0]), code));
    }

    /**
     * 比较类型结果列的标题，列不属于任何比较类型时返回 null
     */
    public static String getCaption(String indexName, String fieldName) {
        // Matches column names such as _c01_ exactly; index columns with prefixes such as _index_
        // never match, so they get null.
        for (FAFComparisonEnum value : values()) {
            if (value.getFieldName().equals(fieldName)) {
                return indexName + "（" + value.getName() + "）";
            }
        }
        return null;
    }
}
