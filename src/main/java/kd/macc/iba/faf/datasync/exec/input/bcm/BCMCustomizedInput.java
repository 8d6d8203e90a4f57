/*
 * Supplies rows to the algorithm engine from the consolidation report data service. createIterator
 * calls the service once with the stored request. It turns each returned map into an array laid
 * out by rowMeta, converting each value to its field's data type.
 */
package kd.macc.iba.faf.datasync.exec.input.bcm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.macc.iba.faf.datasource.DatasourceServiceHelper;

/**
 * 合并报表数据输入：按请求调用合并报表取数服务，每个返回行按行布局取各维度成员与金额（_faf_FMoney）
 */
public class BCMCustomizedInput implements CustomizedInput {

    private static final long serialVersionUID = 6413904245717453920L;

    private final RowMeta rowMeta;

    private final BcmApiRequest request;

    public BCMCustomizedInput(RowMeta rowMeta, BcmApiRequest request) {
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
        // All rows are loaded into memory before iteration starts; an empty service result gives
        // an empty iterator.
        for (Map<String, Object> data : DatasourceServiceHelper.queryBcmData(request)) {
            Object[] row = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < row.length; i++) {
                String field = rowMeta.getField(i).getName();
                // The money column is read from the map's money key, and every other column from
                // the key of its own name. Absent keys give null before conversion.
                Object value = "_faf_FMoney".equals(field) ? data.get("money") : data.get(field);
                row[i] = rowMeta.getField(i).getDataType().convertValue(value);
            }
            rows.add(row);
        }
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
