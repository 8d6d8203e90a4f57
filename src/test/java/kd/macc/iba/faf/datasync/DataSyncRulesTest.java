/*
 * Tests extraction rules one piece at a time on hand-made rows. A mapping saved in the store turns
 * source values into target values. Percent text becomes a decimal fraction. Filter-and-value
 * conditions yield a measure or zero. A co-group folds detail rows into a new or existing summary
 * row and links them to it. Year-to-date and balance measures decide when a prior value is
 * carried. Only the mapping test needs the store; the others build RowX rows and RowMeta by hand.
 */
package kd.macc.iba.faf.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.datasync.exec.data.CalcMeasure;
import kd.macc.iba.faf.datasync.exec.data.DataExecCalculate;
import kd.macc.iba.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.iba.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.iba.faf.datasync.exec.data.DataSyncMapping;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.iba.faf.datasync.exec.func.IncrementSummaryCoGroupFunction;
import kd.macc.iba.faf.datasync.exec.func.SyncConditionMapFunction;
import kd.macc.iba.faf.datasync.exec.func.SyncMapFunction;
import kd.macc.iba.faf.util.CalculateCondition;
import kd.macc.iba.faf.util.ConditionExecutor;

/**
 * The rules of extraction: dimension mapping, conditions, folding detail rows into summary rows and
 * the year-to-date calculation.
 */
class DataSyncRulesTest {

    /**
     * keyValues alternates field name and value. An odd count fails at keyValues[i + 1], and a
     * non-String key fails the cast.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    @Test
    void mappingTurnsSourceValuesIntoTargetValuesAndBack() {
        // Resetting the store keeps records from other tests out of the mapping lookup.
        DataStore.reset();
        DynamicObject account = save("iba_dimension", "number", "account", "dimensiontype", "1");
        DynamicObject region = save("iba_dimension", "number", "region", "dimensiontype", "5");
        DynamicObject mapping = save("iba_mappingrelationship", "number", "M1");
        // The source and target dimensions are set through multi-basedata rows whose value goes
        // into fbasedataid.
        mapping.getDynamicObjectCollection("sourcedim").addNew().set("fbasedataid", account);
        mapping.getDynamicObjectCollection("targetdim").addNew().set("fbasedataid", region);
        DynamicObject row1 = mapping.getDynamicObjectCollection("entryentity").addNew();
        row1.set("sourcevalue", "140001");
        row1.set("targetvalue", "north");
        DynamicObject row2 = mapping.getDynamicObjectCollection("entryentity").addNew();
        row2.set("sourcevalue", "140002");
        row2.set("targetvalue", "south");
        SaveServiceHelper.save(new DynamicObject[]{mapping});

        // The mapping is reloaded from the store so that DataSyncMapping reads the saved entry
        // rows; "region" is the target field.
        DataSyncMapping syncMapping = new DataSyncMapping(BusinessDataServiceHelper.loadSingle(mapping.getPkValue(), "iba_mappingrelationship"), "region");
        DataSyncDimension source = new DataSyncDimension(BusinessDataServiceHelper.loadSingle(account.getPkValue(), "iba_dimension"));
        // "acct" must match the source column name in the row meta at 221.
        source.setDimensionfield("acct");
        syncMapping.setSourceDimensions(Collections.singletonList(source));

        DataSyncTransfer transfer = new DataSyncTransfer("region", DataType.StringType);
        transfer.setTransferType("2");
        // Transfer type "2" takes its source fields and source-to-target table from the mapping.
        transfer.setSourceFields(syncMapping.getSourceFields());
        transfer.setS_sourceToTarget(syncMapping.getS_sourceToTarget());
        RowMeta rowMeta = new RowMeta(new String[]{"acct"}, new DataType[]{DataType.LongType});
        SyncMapFunction map = new SyncMapFunction(rowMeta, Collections.singletonList(transfer));
        // The mapped value is appended after the one input column, hence index 1. The long 140002
        // matches the text "140002".
        assertEquals("south", map.map(new RowX(new Object[]{140002L})).get(1));
        // A value with no mapping yields a single space, not null.
        assertEquals(" ", map.map(new RowX(new Object[]{140009L})).get(1));
    }

    @Test
    void percentTextBecomesItsExactFraction() {
        DataSyncTransfer rate = new DataSyncTransfer("amount", DataType.BigDecimalType);
        rate.setTransferType("1");
        rate.setSourceFieldName("rate");
        SyncMapFunction map = new SyncMapFunction(new RowMeta(new String[]{"rate"}, new DataType[]{DataType.StringType}),
                Collections.singletonList(rate));
        // BigDecimal.equals also compares scale, so "33.3%" must become exactly 0.333 with scale
        // 3.
        assertEquals(new BigDecimal("0.333"), map.map(new RowX(new Object[]{"33.3%"})).get(1));
    }

    @Test
    void conditionsGiveTheValueWhereTheyHoldAndZeroElsewhere() {
        CalculateCondition condition = new CalculateCondition("gl_balance",
                "{\"filter\": \"account.number like '1%' and endlocal > 0\", \"value\": \"endlocal * 2\"}");
        // The property names are collected from both the filter and the value expression.
        assertEquals(new HashSet<>(Arrays.asList("account.number", "endlocal")), condition.parseProperty());
        RowMeta rowMeta = new RowMeta(new String[]{"account.number", "endlocal"}, new DataType[]{DataType.StringType, DataType.BigDecimalType});
        // "1001" matches like '1%' and 100 > 0, so the value endlocal * 2 gives 200. compareTo
        // ignores scale.
        assertEquals(0, new BigDecimal("200").compareTo(ConditionExecutor.exeMeasureCondition(new RowX(new Object[]{"1001", new BigDecimal("100")}), condition, rowMeta)));
        // When the filter fails, the result is exactly BigDecimal.ZERO, scale included.
        assertEquals(BigDecimal.ZERO, ConditionExecutor.exeMeasureCondition(new RowX(new Object[]{"6001", new BigDecimal("100")}), condition, rowMeta));
        CalculateCondition noAccount = new CalculateCondition("gl_balance", "{\"filter\": \"account.number is null\", \"value\": \"endlocal\"}");
        // A single-space account satisfies "is null", the same placeholder an unmapped value gets
        // at 224.
        assertEquals(0, BigDecimal.TEN.compareTo(ConditionExecutor.exeMeasureCondition(new RowX(new Object[]{" ", BigDecimal.TEN}), noAccount, rowMeta)));
        assertEquals(new HashSet<>(Arrays.asList("F1", "F2")), new CalculateCondition("ai_bizvoucher",
                "{\"filter\": \"entryentity.subentryentity.flexfield in ('F1', 'F2')\", \"value\": \"1\"}").GetSubEntryFlexFieldValue());

        RowMeta target = new RowMeta(new String[]{"org", "amount"}, new DataType[]{DataType.LongType, DataType.BigDecimalType});
        // Where org = 100001 holds, amount keeps its value. Elsewhere amount is set to zero in
        // place, not appended.
        SyncConditionMapFunction syncCondition = new SyncConditionMapFunction(target,
                new DataSyncCondition("org = 100001", Collections.singletonList("amount")));
        assertEquals(BigDecimal.TEN, syncCondition.map(new RowX(new Object[]{100001L, BigDecimal.TEN})).get(1));
        assertEquals(BigDecimal.ZERO, syncCondition.map(new RowX(new Object[]{100002L, BigDecimal.TEN})).get(1));
    }

    @Test
    void detailRowsFoldIntoTheirSummaryRow() {
        RowMeta rowMeta = new RowMeta(new String[]{"id", "dimhash", "operationstatus", "collectstatus", "org", "amount"},
                new DataType[]{DataType.LongType, DataType.StringType, DataType.LongType, DataType.LongType, DataType.LongType, DataType.BigDecimalType});
        IncrementSummaryCoGroupFunction fold = new IncrementSummaryCoGroupFunction(rowMeta, Collections.singletonList("org"),
                Collections.singletonList("amount"));
        List<RowX> out = new ArrayList<>();
        List<RowX> details = Arrays.asList(new RowX(new Object[]{1L, "h", 0L, 0L, 7L, new BigDecimal("30")}),
                new RowX(new Object[]{2L, "h", 0L, 0L, 7L, new BigDecimal("20")}));
        // Detail rows (collectstatus 0) go on the left and the existing summary row 9
        // (collectstatus 1) of the same dimhash and org on the right.
        fold.coGroup(details, Collections.singletonList(new RowX(new Object[]{9L, "h", 0L, 1L, 7L, new BigDecimal("100")})), out::add);
        // two detail rows pointing at summary row 9, then row 9 updated (flag 0) to 150
        assertEquals("[[1, h, 0, 0, 7, 30, 9], [2, h, 0, 0, 7, 20, 9], [9, h, 0, 1, 7, 150, 0]]", out.toString());

        out.clear();
        // With no summary row on the right, the function has to create one.
        fold.coGroup(details, Collections.emptyList(), out::add);
        RowX inserted = out.get(2);
        // The slice skips the generated id: dimhash h, operationstatus 0, collectstatus 1, org 7,
        // amount 30+20=50, flag 1 (flag 0 was the update above).
        assertEquals("[h, 0, 1, 7, 50, 1]", Arrays.toString(Arrays.copyOfRange(inserted.values(), 1, 7)));
        // The details' appended column holds the new summary row's id.
        assertEquals(inserted.get(0), out.get(0).get(6));
        assertFalse(Long.valueOf(9L).equals(inserted.get(0)));
    }

    @Test
    void yearToDateCarriesWithinTheYearAndBalancesAlways() {
        CalcMeasure ytd = new CalcMeasure();
        ytd.setDimensionattrnb("periodyear");
        Map<String, Object> feb = new HashMap<>(Collections.singletonMap("periodyear", 2024));
        // calc compares periodyear between the two maps: both are 2024, so the measure carries.
        ytd.calc(feb, Collections.singletonMap("periodyear", 2024));
        DataExecCalculate calculate = new DataExecCalculate();
        // Same year: 70 + 180 = 250.
        assertEquals(new BigDecimal("250"), calculate.calcValue(ytd, 140002L, new BigDecimal("70"), new BigDecimal("180")));
        ytd.calc(feb, Collections.singletonMap("periodyear", 2023));
        // Previous year 2023: nothing carries, so only 70 remains.
        assertEquals(new BigDecimal("70"), calculate.calcValue(ytd, 140002L, new BigDecimal("70"), new BigDecimal("180")));

        CalcMeasure balance = new CalcMeasure();
        // With no dimensionattrnb set, the year change does not stop the carry for accounts in
        // pltype0Set.
        balance.calc(feb, Collections.singletonMap("periodyear", 2023));
        calculate.setPltype0Set(new HashSet<>(Collections.singletonList(140001L)));
        // 140001 is in the set and carries across the year; 140002 is not and does not.
        assertTrue(calculate.carry(balance, 140001L));
        assertFalse(calculate.carry(balance, 140002L));
    }
}
