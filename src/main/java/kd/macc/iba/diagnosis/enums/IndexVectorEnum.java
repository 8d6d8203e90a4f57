/*
 * The rows the index vector repository holds for the capacity groups besides the indexes: id n is
 * the group of IndexEnum code 0n, so a search hit with id 7 is the overall performance and ids 1
 * to 6 are groups.
 */
package kd.macc.iba.diagnosis.enums;

import java.util.Arrays;
import java.util.List;

public enum IndexVectorEnum {

    PROFITABILITY(1, IndexEnum.PROFITABILITY.getName()),
    SOLVENCY(2, IndexEnum.SOLVENCY.getName()),
    OPERATION(3, IndexEnum.OPERATION.getName()),
    GROWTH(4, IndexEnum.GROWTH.getName()),
    CASH_FLOW(5, IndexEnum.CASH_FLOW.getName()),
    ASSET_QUALITY(6, IndexEnum.ASSET_QUALITY.getName()),
    OVERALL(7, IndexEnum.OVERALL.getName());

    public static final List<IndexVectorEnum> DIMENSION_ENUMS = Arrays.asList(values());

    private final int id;
    private final String name;

    IndexVectorEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The name of the row with this id, "" when there is none. */
    public static String getName(int id) {
        for (IndexVectorEnum value : values()) {
            if (value.id == id) {
                return value.name;
            }
        }
        return "";
    }
}
