/*
 * Merges a group of rows, such as one entry joined to several accounting-dimension detail rows,
 * into one row. The first row, widened to the shared result meta, becomes the output. Every row of
 * the group, including the first, then runs FAFGlassistMapFunction.fill. An empty group emits
 * nothing.
 */
package kd.macc.iba.faf.datasync.func;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.datasync.FAFDataSyncPOJO;

/**
 * 核算维度取值（按分录分组）：关联核算维度明细后同一分录的多行合为一行，
 * 各目标维度取类型相符的行的值（见 FAFGlassistMapFunction）
 */
public class FAFGlassistReduceGroupFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = -4587196302637962432L;

    private final RowMeta resultRowMeta;

    private final Map<String, String> targetTypes;

    private final int typeIndex;

    private final int valueIndex;

    public FAFGlassistReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO pojo, String flexField, String entityNumber) {
        this.targetTypes = FAFGlassistMapFunction.targetTypes(pojo, flexField);
        this.resultRowMeta = FAFGlassistMapFunction.resultRowMeta(rowMeta, newRowMeta, targetTypes);
        this.typeIndex = rowMeta.getFieldIndex(FAFGlassistMapFunction.typeField(entityNumber), false);
        this.valueIndex = rowMeta.getFieldIndex(FAFGlassistMapFunction.valueField(entityNumber), false);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = null;
        for (RowX row : rows) {
            if (result == null) {
                result = FAFGlassistMapFunction.extend(row, resultRowMeta);
            }
            // A later matching row overwrites an earlier one's target value, so each target keeps
            // the last match. Non-target columns keep the first row's values.
            FAFGlassistMapFunction.fill(result, row, resultRowMeta, targetTypes, typeIndex, valueIndex);
        }
        if (result != null) {
            collector.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
