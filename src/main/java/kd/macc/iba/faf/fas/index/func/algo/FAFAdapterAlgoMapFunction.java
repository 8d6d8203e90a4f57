/*
 * Wraps an AlgoX map function for use on Algo data sets. Each row's values are cloned into a RowX,
 * mapped by the wrapped function and returned as an array, and the result meta comes from the
 * wrapped function.
 */
package kd.macc.iba.faf.fas.index.func.algo;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;

/**
 * 让作业（AlgoX）的行转换函数用在数据集（Algo）上
 */
public class FAFAdapterAlgoMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final kd.bos.algox.MapFunction func;

    public FAFAdapterAlgoMapFunction(kd.bos.algox.MapFunction func) {
        this.func = func;
    }

    @Override
    public Object[] map(Row row) {
        // The clone matters because wrapped functions such as FAFDateTimeToDateMapFunction set
        // values on the row they receive.
        return func.map(new RowX(((AbstractRow) row).values().clone())).values();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return func.getResultRowMeta();
    }
}
