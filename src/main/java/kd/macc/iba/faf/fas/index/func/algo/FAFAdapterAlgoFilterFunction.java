/*
 * Wraps an AlgoX filter function as an Algo one, copying the row's values into a new RowX and
 * delegating test to it.
 */
package kd.macc.iba.faf.fas.index.func.algo;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;

/**
 * 让作业（AlgoX）的行过滤函数用在数据集（Algo）上
 */
public class FAFAdapterAlgoFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final kd.bos.algox.FilterFunction func;

    public FAFAdapterAlgoFilterFunction(kd.bos.algox.FilterFunction func) {
        this.func = func;
    }

    @Override
    public boolean test(Row row) {
        // Cloning keeps the wrapped function from writing into the Algo row's value array.
        return func.test(new RowX(((AbstractRow) row).values().clone()));
    }
}
