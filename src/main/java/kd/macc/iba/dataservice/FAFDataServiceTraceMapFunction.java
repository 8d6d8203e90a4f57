/*
 * Map function that adds a string column at the front of every row. map places a localized trace
 * label before the original values, and getResultRowMeta places a matching field_trace string
 * field before the source fields, so the two must keep the same position. The row meta passed to
 * the constructor is the source that getResultRowMeta copies.
 */
package kd.macc.iba.dataservice;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;

/**
 * 数据服务追溯信息映射函数
 * 用于在数据集中添加追溯字段
 */
public class FAFDataServiceTraceMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    public FAFDataServiceTraceMapFunction(RowMeta rowMeta) {
        setSourceRowMeta(rowMeta);
    }

    @Override
    public Object[] map(Row row) {
        // The row is cast to AbstractRow to read all its values at once, then shifted right by one
        // slot.
        Object[] rowValues = ((AbstractRow)row).values();
        Object[] newRowValues = new Object[rowValues.length + 1];
        newRowValues[0] = ResManager.loadKDString("追溯", "FAFDataServiceTraceMapFunction_0", "macc-faf-business", new Object[0]);
        System.arraycopy(rowValues, 0, newRowValues, 1, rowValues.length);
        return newRowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = super.getSourceRowMeta();
        Field[] fields = sourceRowMeta.getFields();
        Field[] newFields = new Field[fields.length + 1];
        newFields[0] = new Field("field_trace", DataType.StringType, false);
        System.arraycopy(fields, 0, newFields, 1, fields.length);
        return new RowMeta(newFields);
    }
}
