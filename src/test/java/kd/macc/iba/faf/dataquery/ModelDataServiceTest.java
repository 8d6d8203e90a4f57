/*
 * Runs a summary query of model 30 through ModelDataService, then feeds hand-built rows through
 * two reduce-group functions. The query test checks that top limits only the returned rows, while
 * the total still counts every match. It also checks the column order and an index whose condition
 * is a bare expression. The group tests pass rows through Algo's groupBy and reduceGroup via
 * reduce. Each output row is rendered as "collectstatus:amount/cost" so that whole groups compare
 * as one list.
 */
package kd.macc.iba.faf.dataquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.iba.faf.dataquery.dto.DataQueryParam;
import kd.macc.iba.faf.dataquery.dto.DataQueryResult;
import kd.macc.iba.faf.dataquery.dto.FAFReviewSourceDTO;
import kd.macc.iba.faf.dataquery.func.DataQueryDetailGroupFunction;
import kd.macc.iba.faf.dataquery.func.ReviewSourceDetailGroupFunction;
import kd.macc.iba.faf.dataquery.service.ModelDataService;
import kd.macc.iba.faf.exception.ReportDataException;
import kd.macc.iba.faf.fas.FasTestData;
import kd.macc.iba.faf.model.anamodel.AnalysisModelMeasure;

/**
 * Job 12.2 on the sales model 30 (fasdata): nine summary rows of org E (100), measures amount and cost.
 */
class ModelDataServiceTest {

    @Test
    void summaryQueryGivesTheFirstRowsAndTheTotal() {
        FasTestData.load(false);
        DataQueryParam param = new DataQueryParam();
        param.setFasIndexId(301L);
        param.setModelId(30L);
        // With top 3 the data set yields 3 rows, but getTotal still reports all 9.
        param.setTop(3);
        param.setDimFilters(Collections.singletonMap("org", new Object[]{"E"}));
        // Org is filtered to E and then excluded, so the columns start with period.name rather
        // than org.
        param.setExcludeDimNums("org");
        DataQueryResult result = new ModelDataService().querySummaryData(param);
        // "0" is the code of a successful query.
        assertEquals("0", result.getCode());
        assertEquals(9, result.getTotal());
        List<String> columns = new ArrayList<>();
        result.getColumns().forEach(column -> columns.add(column.getNumber()));
        assertEquals(Arrays.asList("period.name", "product", "amount", "cost"), columns);
        int rows = 0;
        try (DataSet dataSet = result.getDataResult()) {
            for (Row ignored : dataSet) {
                rows++;
            }
        }
        assertEquals(3, rows);
        // REVP1's condition is only the expression product = 'P1'
        param.setFasIndexId(309L);
        assertEquals(3, new ModelDataService().querySummaryData(param).getTotal());
    }

    /**
     * The field order must match the positions that row() fills: org, collectstatus, datastatus,
     * amount, cost.
     */
    private static final RowMeta META = new RowMeta(new Field[]{new Field("org", DataType.LongType),
            new Field("collectstatus", DataType.LongType), new Field("datastatus", DataType.LongType),
            new Field("amount", DataType.BigDecimalType), new Field("cost", DataType.BigDecimalType)});

    private static List<String> reduce(ReduceGroupFunctionWithCollector function, Object[]... rows) {
        List<String> out = new ArrayList<>();
        try (DataSet dataSet = Algo.create("test").createDataSet(Arrays.asList(rows), META)
                .groupBy(new String[]{"org"}).reduceGroup(function)) {
            for (Row row : dataSet) {
                // stripTrailingZeros makes 100.00 and 100 both render as "100".
                out.add(row.getLong("collectstatus") + ":" + row.getBigDecimal("amount").stripTrailingZeros().toPlainString()
                        + "/" + row.getBigDecimal("cost").stripTrailingZeros().toPlainString());
            }
        }
        return out;
    }

    private static Object[] row(long collect, long dataStatus, int amount, int cost) {
        // Org is fixed at 101, so every row of a call falls into one group.
        return new Object[]{101L, collect, dataStatus, BigDecimal.valueOf(amount), BigDecimal.valueOf(cost)};
    }

    @Test
    void detailGroupPutsTheDetailSumsOnTheSummaryRow() {
        FasTestData.load(false);
        AnalysisModelMeasure measures = new AnalysisModelMeasure(30L);
        // The summary row (collectstatus 1, zero measures) comes out first, carrying 60+40=100 and
        // 30+20=50, followed by the detail rows unchanged.
        assertEquals(Arrays.asList("1:100/50", "0:60/30", "0:40/20"),
                reduce(new DataQueryDetailGroupFunction(META, measures), row(0, 0, 60, 30), row(1, 0, 0, 0), row(0, 0, 40, 20)));
        // A group with two summary rows is rejected.
        assertThrows(ReportDataException.class,
                () -> reduce(new DataQueryDetailGroupFunction(META, measures), row(1, 0, 0, 0), row(1, 0, 0, 0)));
    }

    @Test
    void reviewGroupNegatesPeriodEndCloseRows() {
        FasTestData.load(false);
        // The row with datastatus 2 comes out negated (60/30 becomes -60/-30), and the datastatus
        // 0 row passes through as is.
        assertEquals(Arrays.asList("0:-60/-30", "0:40/20"), reduce(new ReviewSourceDetailGroupFunction(META,
                new AnalysisModelMeasure(30L), new FAFReviewSourceDTO()), row(0, 2, 60, 30), row(0, 0, 40, 20)));
    }
}
