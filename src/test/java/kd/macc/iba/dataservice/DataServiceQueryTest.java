/*
 * Loads the fasdata set and builds the query of data service 701 from its stored record. It then
 * reads every row of the resulting data set into "product:amount/cost" strings and checks the list
 * in the order the service returns it.
 */
package kd.macc.iba.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.fas.FasTestData;

/**
 * Job 12.3 on data service DS-SALES (fasdata): the sales of org 100 grouped by product, amount summed,
 * cost at its maximum, ordered by amount descending.
 */
class DataServiceQueryTest {

    @Test
    void dataServiceRowsAreGroupedAndOrderedAsStored() {
        FasTestData.load(false);
        DataServiceQueryDTO dto = DataServiceQueryDTO.buildDataServiceQueryDTO(
                BusinessDataServiceHelper.loadSingle(701L, "iba_dataservice"));
        List<String> rows = new ArrayList<>();
        // The data set is closed by the try block once all rows are read.
        try (DataSet dataSet = DataServiceQueryHelper.getDataServiceDataSet(dto, false)) {
            for (Row row : dataSet) {
                // stripTrailingZeros followed by toPlainString turns 320.00 into "320" and never
                // into exponent form.
                rows.add(row.getString("product") + ":" + row.getBigDecimal("amount").stripTrailingZeros().toPlainString()
                        + "/" + row.getBigDecimal("cost").stripTrailingZeros().toPlainString());
            }
        }
        assertEquals(Arrays.asList("P1:320/80", "P3:135/45", "P2:120/30"), rows);
    }
}
