/*
 * The indexes of the one profit and five rates tag. A name that contains one of them (a derived
 * name such as "利润总额同比") belongs to that index.
 */
package kd.macc.iba.diagnosis.enums;

public enum AgentIndexEnum {

    TOTAL_PROFIT("利润总额"),
    OPERATING_PROFIT_MARGIN("营业收入利润率"),
    ASSET_LIABILITY_RATIO("资产负债率"),
    LABOR_PRODUCTIVITY("全员劳动生产率"),
    RD_INTENSITY("研发经费投入强度"),
    OPERATING_CASH_RATIO("营业现金比率");

    private final String name;

    AgentIndexEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The index the name contains, "" when it contains none. */
    public static String getAgentIndexName(String value) {
        if (value != null) {
            for (AgentIndexEnum index : values()) {
                if (value.contains(index.name)) {
                    return index.name;
                }
            }
        }
        return "";
    }
}
