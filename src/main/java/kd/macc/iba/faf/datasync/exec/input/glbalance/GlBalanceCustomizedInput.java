/*
 * Feeds general ledger balances to the algorithm engine. createIterator calls the balance service
 * once with the query parameters. It turns each returned map into an array ordered by rowMeta,
 * converting every value to its field's data type.
 */
package kd.macc.iba.faf.datasync.exec.input.glbalance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.macc.iba.faf.datasync.param.BalanceQueryParam;
import kd.macc.iba.faf.datasync.util.GlServiceHelper;

/**
 * 总账余额输入：按查询参数调用总账余额服务，返回的各行按行布局取字段
 */
public class GlBalanceCustomizedInput implements CustomizedInput {

    private static final long serialVersionUID = 1936287411602151826L;

    private final RowMeta rowMeta;

    private final BalanceQueryParam request;

    public GlBalanceCustomizedInput(RowMeta rowMeta, BalanceQueryParam request) {
        this.rowMeta = rowMeta;
        this.request = request;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        List<Object[]> rows = new ArrayList<>();
        // The whole result is held in a list before iteration starts. Columns whose names are
        // absent from a balance map get null before conversion.
        for (Map<String, Object> balance : GlServiceHelper.getBalance(request)) {
            Object[] row = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rowMeta.getField(i).getDataType().convertValue(balance.get(rowMeta.getField(i).getName()));
            }
            rows.add(row);
        }
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
