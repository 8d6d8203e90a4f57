/*
 * Turns one row of the Algo full join into the merged row. It splits the values at the left field
 * count into a left and a right RowX, passes both to the shared FAFJoinFunction and reports that
 * function's result meta.
 */
package kd.macc.iba.faf.fas.index.func.algo;

import java.util.Arrays;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;

/**
 * 把数据集全连接的一行（左侧字段接右侧字段）合并为一行，合并规则同 FAFJoinFunction
 */
public class FAFAdapterAlgoFullJoinMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final FAFAdapterAlgoFullJoin join;

    public FAFAdapterAlgoFullJoinMapFunction(FAFAdapterAlgoFullJoin join) {
        this.join = join;
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = ((AbstractRow) row).values();
        int leftCount = join.getLeftFieldCount();
        RowX left = new RowX(Arrays.copyOfRange(values, 0, leftCount));
        // With 3 left and 2 right fields, positions 0 to 2 form the left row and positions 3 to 4
        // form the right row.
        RowX right = new RowX(Arrays.copyOfRange(values, leftCount, leftCount + join.getRightFieldCount()));
        return join.getJoinFunction().join(left, right).values();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return join.getJoinFunction().getResultRowMeta();
    }
}
