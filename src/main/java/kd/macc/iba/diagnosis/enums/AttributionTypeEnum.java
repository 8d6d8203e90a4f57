/*
 * Attribution method a chat asks for (statisticsMap's attribution_type): year-on-year, period-on-period or
 * budget against actual. The code is the one the dimension attribution service takes
 * (faf.enums.AttributionTypeEnum); an unknown number answers INVALID.
 */
package kd.macc.iba.diagnosis.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AttributionTypeEnum {
    /** 同比归因 */
    SAME_ATTRIBUTION("same_attribution", "year", ResManager.loadKDString("同比", "AttributionTypeEnum_0", "macc-iba-business")),
    /** 环比归因 */
    PRIOR_ATTRIBUTION("prior_attribution", "month", ResManager.loadKDString("环比", "AttributionTypeEnum_1", "macc-iba-business")),
    /** 预实归因 */
    PREREALITY_ATTRIBUTION("prereality_attribution", "budget", ResManager.loadKDString("预实", "AttributionTypeEnum_2", "macc-iba-business")),
    /** 不支持的归因方法 */
    INVALID("", "", "");

    private final String number;
    private final String code;
    private final String name;

    AttributionTypeEnum(String number, String code, String name) {
        this.number = number;
        this.code = code;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // loaded on each call, so the label follows the current user's language
        switch (this) {
            case SAME_ATTRIBUTION:
                return ResManager.loadKDString("同比", "AttributionTypeEnum_0", "macc-iba-business");
            case PRIOR_ATTRIBUTION:
                return ResManager.loadKDString("环比", "AttributionTypeEnum_1", "macc-iba-business");
            case PREREALITY_ATTRIBUTION:
                return ResManager.loadKDString("预实", "AttributionTypeEnum_2", "macc-iba-business");
            default:
                return name;
        }
    }

    public boolean isValidAttributionType() {
        return this != INVALID;
    }

    public static AttributionTypeEnum getAttributionTypeByNumber(String number) {
        for (AttributionTypeEnum value : values()) {
            if (value != INVALID && value.number.equals(number)) {
                return value;
            }
        }
        return INVALID;
    }
}
