/*
 * The listed companies' financial indicators that the indicator sync stores: the key under which
 * the market data service returns each one (metric01, metric02, ...) and its name. A metric the
 * service returns that is not listed here is not stored.
 */
package kd.macc.iba.faf.enums;

public enum SyncIndexMappingEnum {
    METRIC01("metric01", "净资产收益率"),
    METRIC02("metric02", "总资产报酬率"),
    METRIC03("metric03", "销售毛利率"),
    METRIC04("metric04", "销售净利率"),
    METRIC05("metric05", "资产负债率"),
    METRIC06("metric06", "流动比率"),
    METRIC07("metric07", "速动比率"),
    METRIC08("metric08", "总资产周转率"),
    METRIC09("metric09", "应收账款周转率"),
    METRIC10("metric10", "营业收入增长率");

    private final String indicator;
    private final String name;

    SyncIndexMappingEnum(String indicator, String name) {
        this.indicator = indicator;
        this.name = name;
    }

    /** The name of the indicator returned under this key, or null for a key not listed. */
    public static String getNameByIndicator(String indicator) {
        for (SyncIndexMappingEnum value : values()) {
            if (value.indicator.equals(indicator)) {
                return value.name;
            }
        }
        return null;
    }
}
