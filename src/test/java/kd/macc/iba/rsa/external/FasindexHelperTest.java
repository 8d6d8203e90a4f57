/*
 * Checks FasindexHelper on the FasTestData model. For REV (301) created by org 100, it checks the
 * required dimensions (org and period) and the others (product), that org 101 is refused, and a
 * data query through agent index 402 with org and period filters that yields one product row.
 */
package kd.macc.iba.rsa.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.fas.FasTestData;
import kd.macc.iba.fasindex.QueryFasIndexParam;

/**
 * Job 3.4: REV (created by org 100) has the org and period dimensions 11, 12 and the custom
 * dimension 13 (product); agent index 402 gives product the statistic value P1.
 */
class FasindexHelperTest {

    @Test
    void dimensionsAfterOrgCheckAndQueryWithStatisticValue() {
        FasTestData.load(false);
        assertEquals(List.of(11L, 12L), FasindexHelper.getNecessityDimensionFromFsaindex(301L, 100L));
        assertEquals(List.of(13L), FasindexHelper.getDimensionFromFsaindex(301L, 100L));
        // Org 101 did not create REV, so asking for its dimensions throws KDBizException.
        assertThrows(KDBizException.class, () -> FasindexHelper.getNecessityDimensionFromFsaindex(301L, 101L));

        // Filters are keyed by dimension id: org 11 is limited to 100 and period 12 to 2402.
        Map<Long, Object[]> filters = new HashMap<>();
        filters.put(11L, new Object[]{100L});
        filters.put(12L, new Object[]{2402L});
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the DataSet. The value is stripped of trailing zeros so that a
        // scaled 150 compares as "150".
        try (DataSet dataSet = FasindexHelper.queryFasIndexData(402L, new QueryFasIndexParam(301L, "C-00", filters))) {
            for (Row row : dataSet) {
                rows.add(row.getString("product") + "=" + row.getBigDecimal("_c00_").stripTrailingZeros().toPlainString());
            }
        }
        assertEquals(List.of("P1=150"), rows);
    }
}
