/*
 * Reduces one voucher group to one output row per entry. Rows are bucketed by the entry-number
 * column, and the first row of each bucket is mapped through FAFSimpleDataSyncFunction. Targets
 * whose source starts with BizVoucherHelper.PREFIX then take the value column of a row whose
 * flexfield matches. Conditions that involve sub-entry flexfields are summed over the bucket.
 * Level-1 measures are cleared on every entry after the first. The constructor precomputes the
 * dimension map and the sub-entry conditions, so reduce only iterates them.
 */
package kd.macc.iba.faf.datasync.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.datasync.FAFDataSyncPOJO;
import kd.macc.iba.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.iba.faf.helper.BizVoucherHelper;
import kd.macc.iba.faf.util.CalculateCondition;
import kd.macc.iba.faf.util.ConditionExecutor;

/**
 * 业务凭证取数（按凭证分组）：源行为凭证分录关联子分录辅助项后的行（列 flexfield、value）。
 * 每个分录一行：字段映射同 FAFSimpleDataSyncFunction；映射到 "dim_辅助项" 的维度取该分录中该辅助项的值；
 * 涉及子分录辅助项的条件度量为该分录各子分录行的条件值之和；表头的度量只记在凭证的第一个分录上。
 */
public class FAFBizVoucherReduceMulitGroupFunction extends FAFAbstractReduceFunction {

    private static final long serialVersionUID = 3062925466516716406L;

    private final RowMeta rowMeta;

    private final RowMeta newRowMeta;

    private final FAFDataSyncPOJO pojo;

    private final FAFSimpleDataSyncFunction rowFunction;

    /**
     * 目标维度到子分录辅助项
     */
    private final Map<String, String> dimFlexMappings = new LinkedHashMap<>();

    /**
     * Keyed by target field. Only conditions whose GetSubEntryFlexFieldValue is non-empty are kept
     * here, because they must be summed across sub-entry rows; the others are left to rowFunction.
     */
    private final Map<String, CalculateCondition> subEntryConditions = new HashMap<>();

    public FAFBizVoucherReduceMulitGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO pojo) {
        this.rowMeta = rowMeta;
        this.newRowMeta = newRowMeta;
        this.pojo = pojo;
        this.rowFunction = new FAFSimpleDataSyncFunction(rowMeta, newRowMeta, pojo, pojo.getFlexFields());
        for (Map.Entry<String, String> mapping : pojo.getFieldMappings().entrySet()) {
            String source = mapping.getValue();
            // Only targets that exist in newRowMeta are kept, and the stored value is the source
            // with the prefix removed, that is, PREFIX + "X" is stored as "X".
            if (source != null && source.startsWith(BizVoucherHelper.PREFIX) && newRowMeta.getFieldIndex(mapping.getKey(), false) >= 0) {
                dimFlexMappings.put(mapping.getKey(), source.substring(BizVoucherHelper.PREFIX.length()));
            }
        }
        for (Map.Entry<String, String> condition : pojo.getConditionMap().entrySet()) {
            CalculateCondition calculateCondition = new CalculateCondition(pojo.getDataSourceNumber(), condition.getValue());
            if (!calculateCondition.GetSubEntryFlexFieldValue().isEmpty()) {
                subEntryConditions.put(condition.getKey(), calculateCondition);
            }
        }
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Map<Object, List<RowX>> entries = new LinkedHashMap<>();
        // With no entry number, or one that is not a column, the index is -1. All rows then fall
        // under the null key and the whole group becomes one output row.
        int entryIndex = pojo.getEntryNumber() == null ? -1 : rowMeta.getFieldIndex(pojo.getEntryNumber(), false);
        for (RowX row : rows) {
            Object entryId = entryIndex < 0 ? null : row.get(entryIndex);
            // The LinkedHashMap keeps entries in first-seen order, so "first entry" below means
            // the first entry met in this group.
            entries.computeIfAbsent(entryId, k -> new ArrayList<>()).add(row);
        }
        int flexIndex = rowMeta.getFieldIndex("flexfield", false);
        int valueIndex = rowMeta.getFieldIndex("value", false);
        // May be null, in which case no measure is ever cleared.
        Set<String> headMeasures = pojo.getLevelMeasureMap().get(1);
        boolean firstEntry = true;
        for (List<RowX> entryRows : entries.values()) {
            RowX result = rowFunction.map(entryRows.get(0));
            for (Map.Entry<String, String> dimFlex : dimFlexMappings.entrySet()) {
                for (RowX row : entryRows) {
                    // Every matching row overwrites the target, so when several sub-entry rows
                    // carry the same flexfield, the last one in the bucket wins.
                    if (flexIndex >= 0 && valueIndex >= 0 && Objects.equals(dimFlex.getValue(), row.getString(flexIndex))) {
                        FAFDataSyncUtil.setRowXValue(result, dimFlex.getKey(), row.get(valueIndex), newRowMeta);
                    }
                }
            }
            for (Map.Entry<String, CalculateCondition> condition : subEntryConditions.entrySet()) {
                BigDecimal sum = BigDecimal.ZERO;
                for (RowX row : entryRows) {
                    // For example, three sub-entry rows whose condition values are 10, 5 and 0
                    // give 15 on the entry.
                    sum = sum.add(ConditionExecutor.exeMeasureCondition(row, condition.getValue(), rowMeta));
                }
                FAFDataSyncUtil.setRowXValue(result, condition.getKey(), sum, newRowMeta);
            }
            // Head measures stay only on the first entry so a voucher's header amount is counted
            // once. For a voucher with three entries and a header amount of 100, entries two and
            // three get null.
            if (!firstEntry && headMeasures != null) {
                for (Map.Entry<String, String> mapping : pojo.getFieldMappings().entrySet()) {
                    if (headMeasures.contains(mapping.getValue())) {
                        FAFDataSyncUtil.setRowXValue(result, mapping.getKey(), null, newRowMeta);
                    }
                }
            }
            firstEntry = false;
            collector.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
