/*
 * The capacity groups of the agent indexes (iba_agentindex.capacity holds the code). A user may
 * ask for a whole group instead of one index; code 07 is the overall performance, which the
 * clarification offers on its own (id "0") and leaves out of the group choices (id "1").
 */
package kd.macc.iba.diagnosis.enums;

import java.util.Arrays;
import java.util.List;

public enum IndexEnum {

    PROFITABILITY("01", "盈利能力"),
    SOLVENCY("02", "偿债能力"),
    OPERATION("03", "营运能力"),
    GROWTH("04", "成长能力"),
    CASH_FLOW("05", "现金流量"),
    ASSET_QUALITY("06", "资产质量"),
    OVERALL("07", "整体表现");

    public static final List<IndexEnum> DIMENSION_ENUMS = Arrays.asList(values());

    private final String code;
    private final String name;

    IndexEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
