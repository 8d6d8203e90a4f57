/*
 * Co-group step that merges new detail rows into their summary row for one group of dimension
 * values. Rows from both sides are widened to the result layout with an empty summaryid slot. An
 * existing summary row is reused and flagged SUMMARY_UPDATE. Without one, a copy of the first
 * detail becomes a new summary with a fresh global id, all decimal columns set to zero,
 * operationstatus 0 and SUMMARY_INSERT. The ordinary measures of every detail are added into the
 * summary. Each detail is emitted with the summary's id, and the summary row is emitted after all
 * of its details.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;

/**
 * 明细并入汇总：同一组维度值的待汇总明细（左）与汇总行（右）。
 * 输出为输入布局加 summaryid：
 * 明细行 collectstatus 为 0，summaryid 为所属汇总行的 id；
 * 汇总行 collectstatus 为 1，度量加上明细之和，summaryid 为 0 表示更新已有汇总行、为 1 表示新增汇总行。
 * 没有明细的汇总行原样输出（更新）。
 */
public class IncrementSummaryCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 2209180521413366012L;

    /**
     * Markers placed in the summaryid slot of summary rows; on detail rows the same slot holds the
     * id of their summary.
     */
    public static final long SUMMARY_UPDATE = 0L;

    public static final long SUMMARY_INSERT = 1L;

    private final RowMeta resultRowMeta;

    private final int idIndex;

    private final int collectStatusIndex;

    private final int operationStatusIndex;

    private final int summaryIdIndex;

    /**
     * Positions of the ordinary measures, the only columns that are added from details into the
     * summary.
     */
    private final int[] measureIndexes;

    /**
     * Positions of every BigDecimal column, whether or not it is an ordinary measure.
     */
    private final int[] allMeasureIndexes;

    public IncrementSummaryCoGroupFunction(RowMeta rowMeta, List<String> fields, List<String> ordinaryMeasures) {
        List<Field> resultFields = new ArrayList<>(rowMeta.getFieldCount() + 1);
        for (Field field : rowMeta.getFields()) {
            resultFields.add(field);
        }
        resultFields.add(new Field("summaryid", DataType.LongType));
        this.resultRowMeta = new RowMeta(resultFields.toArray(new Field[0]));
        this.idIndex = rowMeta.getFieldIndex("id");
        this.collectStatusIndex = rowMeta.getFieldIndex("collectstatus");
        this.operationStatusIndex = rowMeta.getFieldIndex("operationstatus");
        // summaryid is appended after all input columns, so its index equals the input field
        // count.
        this.summaryIdIndex = rowMeta.getFieldCount();
        this.measureIndexes = new int[ordinaryMeasures.size()];
        for (int i = 0; i < measureIndexes.length; i++) {
            measureIndexes[i] = rowMeta.getFieldIndex(ordinaryMeasures.get(i));
        }
        // 计算度量在新汇总行上先置零，由计算环节填写
        List<Integer> measures = new ArrayList<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (rowMeta.getField(i).getDataType() == DataType.BigDecimalType) {
                measures.add(i);
            }
        }
        this.allMeasureIndexes = measures.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public void coGroup(Iterable<RowX> details, Iterable<RowX> sums, Collector collector) {
        Iterator<RowX> sumIterator = sums.iterator();
        RowX sum = null;
        // Only the first row on the summary side is used; any further summary rows in the group
        // are ignored.
        if (sumIterator.hasNext()) {
            sum = extend(sumIterator.next());
            sum.set(summaryIdIndex, SUMMARY_UPDATE);
        }
        List<RowX> detailRows = new ArrayList<>();
        for (RowX detail : details) {
            detailRows.add(extend(detail));
        }
        // When neither side has a row, there is nothing to emit.
        if (sum == null) {
            if (detailRows.isEmpty()) {
                return;
            }
            // Copying the first detail carries its dimension values into the new summary. Its
            // measures are then zeroed so that this detail is not counted twice when all details
            // are added.
            sum = detailRows.get(0).copy();
            sum.set(idIndex, DB.genGlobalLongId());
            for (int index : allMeasureIndexes) {
                sum.set(index, BigDecimal.ZERO);
            }
            sum.set(operationStatusIndex, 0L);
            sum.set(summaryIdIndex, SUMMARY_INSERT);
        }
        sum.set(collectStatusIndex, 1L);
        // Read after a new id may have been set, so details point at the row that is emitted.
        Object summaryId = sum.get(idIndex);
        for (RowX detail : detailRows) {
            for (int index : measureIndexes) {
                BigDecimal value = detail.getBigDecimal(index);
                // Null detail values are skipped, and a null total takes the detail's value. For
                // example, a total of 100 plus details of 20 and null gives 120.
                if (value != null) {
                    BigDecimal total = sum.getBigDecimal(index);
                    sum.set(index, total == null ? value : total.add(value));
                }
            }
            detail.set(collectStatusIndex, 0L);
            detail.set(summaryIdIndex, summaryId);
            collector.collect(detail);
        }
        collector.collect(sum);
    }

    private RowX extend(RowX row) {
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        // Copies at most the target width; the extra summaryid slot stays null until it is set.
        System.arraycopy(row.values(), 0, values, 0, Math.min(row.values().length, values.length));
        return new RowX(values);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
