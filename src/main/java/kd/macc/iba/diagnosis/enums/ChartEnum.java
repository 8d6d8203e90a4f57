/*
 * The chart pages the agent draws in an iframe: code and the mobile form that shows it.
 */
package kd.macc.iba.diagnosis.enums;

public enum ChartEnum {

    INDEXANALYSIS("indexanalysis", "iba_indexanalysis_mb"),
    SIXABILITIES("sixabilities", "iba_sixabilities_mb"),
    OVERALLANALYSIS("overallanalysis", "iba_overallanalysis_mb");

    private final String code;
    private final String entityName;

    ChartEnum(String code, String entityName) {
        this.code = code;
        this.entityName = entityName;
    }

    public String getCode() {
        return code;
    }

    public String getEntityName() {
        return entityName;
    }
}
