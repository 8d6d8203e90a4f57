package kd.macc.iba.attribution;

import kd.macc.iba.TestData;

/**
 * The sales model of src/test/resources/fasdata (REV, COST, PROFIT = REV - COST, MARGIN = PROFIT / REV
 * for org 100) with src/test/resources/attributiondata laid over it: agent indexes of REV, PROFIT and
 * MARGIN (a ratio) with their org, period and product dimensions, and a value tree of MARGIN:
 * MARGIN = PROFIT / REV, PROFIT = REV - COST. FY2024.M02 against FY2023.M02: REV 250 / 200, COST 150 /
 * 130, PROFIT 100 / 70, MARGIN 0.40 / 0.35.
 */
public final class AttributionTestData {

    private AttributionTestData() {
    }

    public static void load() {
        TestData.load("/fasdata", "/attributiondata");
    }
}
