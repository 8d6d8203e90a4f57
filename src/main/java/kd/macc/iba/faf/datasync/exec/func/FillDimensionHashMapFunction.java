/*
 * Map step that fills in the dimhash column only where it is blank, computing the hash from the
 * listed hash dimensions of the same row. Rows that already carry a hash pass through unchanged,
 * and the row layout stays the same.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.iba.faf.util.AnalysisModelHashUtil;

/**
 * 维度哈希为空的行按模型的哈希维度计算并填充维度哈希
 */
public class FillDimensionHashMapFunction extends MapFunction {

    private static final long serialVersionUID = 2794389542103553913L;

    private final RowMeta rowMeta;

    private final List<String> hashDimensionList;

    private final int dimHashIndex;

    public FillDimensionHashMapFunction(RowMeta rowMeta, List<String> hashDimensionList) {
        this.rowMeta = rowMeta;
        this.hashDimensionList = hashDimensionList;
        this.dimHashIndex = rowMeta.getFieldIndex("dimhash");
    }

    @Override
    public RowX map(RowX rowX) {
        // Only blank cells are computed, so a row that arrives with a stored hash keeps it.
        if (StringUtils.isBlank(rowX.getString(dimHashIndex))) {
            rowX.set(dimHashIndex, AnalysisModelHashUtil.calculateDimHash(rowMeta, rowX, hashDimensionList));
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
