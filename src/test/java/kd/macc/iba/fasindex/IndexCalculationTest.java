package kd.macc.iba.fasindex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.index.IndexCalculator;
import kd.macc.iba.faf.fas.FasTestData;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;
import kd.macc.iba.faf.fas.service.impl.FAFIndexAlgoxCalculateServiceImpl;

/**
 * Job 3.2 on the sales rows of org 100 (FasTestData), by hand: REV is 200 in FY2023.M02, 125 in
 * FY2024.M01 and 250 in FY2024.M02; COST is 75 and 150 in the two 2024 periods.
 */
class IndexCalculationTest {

    private static Map<Long, Object[]> orgAndPeriods(Long... periods) {
        Map<Long, Object[]> filters = new HashMap<>();
        filters.put(11L, new Object[]{100L});
        filters.put(12L, periods);
        return filters;
    }

    /** Column values keyed by period id. */
    private static Map<Long, BigDecimal> byPeriod(DataSet dataSet, String field) {
        Map<Long, BigDecimal> values = new HashMap<>();
        try (DataSet rows = dataSet) {
            for (Row row : rows) {
                values.put(row.getLong("period"), row.getBigDecimal(field));
            }
        }
        return values;
    }

    private static BigDecimal value(long index, String comparison, String field) {
        DataSet rows = FasIndexHelper.queryFasIndexData(new QueryFasIndexParam(index, comparison, orgAndPeriods(2402L)));
        return byPeriod(rows, field).get(2402L);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void indexesOfTheModelOnBothEngines(boolean algoX) {
        FasTestData.load(algoX);
        assertEquals(algoX, FAFIndexServiceFactory.getCalculateService() instanceof FAFIndexAlgoxCalculateServiceImpl);
        // composite PROFIT = REV - COST, for two periods
        Map<Long, BigDecimal> profit = byPeriod(FasIndexHelper.queryFasIndexData(
                new QueryFasIndexParam(303L, "C-00", orgAndPeriods(2401L, 2402L))), "_c00_");
        assertEquals(new BigDecimal("50.00"), profit.get(2401L));
        assertEquals(new BigDecimal("100.00"), profit.get(2402L));
        // nested composite MARGIN = PROFIT / REV = 100 / 250
        assertEquals(new BigDecimal("0.4000"), value(304L, "C-00", "_c00_"));
        // year on year against FY2023.M02 (200) and period on period against FY2024.M01 (125)
        assertEquals(new BigDecimal("200"), value(301L, "C-05", "_c05_").stripTrailingZeros().setScale(0));
        assertEquals(new BigDecimal("0.2500"), value(301L, "C-00,C-01", "_c01_"));
        assertEquals(new BigDecimal("1.0000"), value(301L, "C-03", "_c03_"));
        // a rate keeps two places more than its index, shown as a percentage: PROFIT 70 -> 100 is 42.86%
        assertEquals(new BigDecimal("0.4286"), value(303L, "C-01", "_c01_"));
        // REV - offset(REV, -12): 250 - 200
        assertEquals(new BigDecimal("50.00"), value(305L, "C-00", "_c00_"));
        // a formula that does not parse answers zero
        assertEquals(new BigDecimal("0.00"), value(306L, "C-00", "_c00_"));
        // the index condition keeps product P1 only
        assertEquals(new BigDecimal("150"), value(309L, "C-00", "_c00_").stripTrailingZeros().setScale(0));
    }

    @Test
    void aDimensionLeftOpenNeedsRightsOnAllItsMembers() {
        FasTestData.load(false);
        // user 2 may not see product P3, so REV over all products is refused rather than summed with P3
        RequestContext.get().setCurrUserId(2L);
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> value(301L, "C-00", "_c00_"));
            assertEquals("指标计算异常。维度“产品”没有不区分权限，需要选择具体有权限的维度成员。", e.getMessage());
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
    }

    @Test
    void quarterRollUpTakesTheMonthsOfTheSelectedYearOnly() {
        FasTestData.load(false);
        Map<String, Object> mixParams = new HashMap<>();
        mixParams.put("params", orgAndPeriods(2402L));
        mixParams.put("indexRollUp", "true");
        DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("iba_indextaganalysis");
        scene.set("number", "quarterly_analysis");
        mixParams.put("indexAnalysisScene", scene);
        mixParams.put("analysisPeriodField", "period");
        mixParams.put("analysisPeriodValue", 2402);
        FAFIndex rev = FAFIndexDynamicObject.create(301L).calculateMix(mixParams, "C-00");
        rev.setIndexRollUp(true);
        String cacheId = FAFIndexServiceFactory.getCalculateService().commit(rev, 20).get("cacheId").toString();
        // FY2024.M01 and M02 (125 + 250); the first quarter of 2023 stays out
        BigDecimal quarter = byPeriod(Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("rollup"), true), "_c00_").get(2402L);
        assertEquals(0, new BigDecimal("375").compareTo(quarter), quarter::toString);
    }

    @Test
    void indexCalculatorExecutesWithTheCalculationProcess() {
        FasTestData.load(false);
        IndexCalculator calculator = new IndexCalculator(BusinessDataServiceHelper.loadSingleFromCache(303L, "iba_fasindex"));
        IndexCalcParam param = new IndexCalcParam();
        param.setParams(orgAndPeriods(2402L));
        param.setComparisonType("C-00");
        // the Algo service answers the data set: the parts and the composite
        try (DataSet rows = (DataSet) calculator.execute(param)) {
            Row row = rows.next();
            assertEquals(0, new BigDecimal("250").compareTo(row.getBigDecimal("_index_REV")));
            assertEquals(new BigDecimal("100.00"), row.getBigDecimal("_index_PROFIT"));
        }
    }
}
