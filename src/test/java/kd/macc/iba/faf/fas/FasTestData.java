package kd.macc.iba.faf.fas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.TestData;

/**
 * Loads the data folder src/test/resources/fasdata (a copy, so the run's write-back stays out of
 * the sources) into a fresh store: a system, org, period and product dimensions, two orgs, four
 * periods, a sales model with rows and the indexes REV, COST, PROFIT, MARGIN, REVGROWTH, BROKEN,
 * CYCA/CYCB and REVP1.
 */
public final class FasTestData {

    private FasTestData() {
    }

    public static void load(boolean algoX) {
        TestData.load("/fasdata");
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_appcustomparam");
        param.set("appid", "iba");
        param.set("key", "fas_index_algox");
        param.set("value", String.valueOf(algoX));
        SaveServiceHelper.save(new DynamicObject[]{param});
    }
}
