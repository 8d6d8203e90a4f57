/*
 * Tells analysis periods, basic periods and plain dates apart by the source entity of the period
 * dimension.
 */
package kd.macc.iba.faf.fas.enums;

/**
 * 期间维度的类型，按维度来源实体区分；日期维度没有来源实体
 */
public enum IndexModelPeriodType {
    ANALYSIS_PERIOD("iba_analysisperiod"),
    PERIOD("bd_period"),
    DATE("");

    private final String entityNumber;

    IndexModelPeriodType(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public boolean eq(IndexModelPeriodType type) {
        return this == type;
    }

    /**
     * 按维度来源实体取类型，未知实体返回 null
     */
    public static IndexModelPeriodType getEnum(String entityNumber) {
        // Null is read as the empty entity number, so a dimension without a source entity resolves
        // to DATE rather than null.
        String number = entityNumber == null ? "" : entityNumber;
        for (IndexModelPeriodType type : values()) {
            if (type.entityNumber.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
