/*
 * Prepends a string column, field_review_detail, that holds the localized detail label on every
 * row. The original values are shifted one place to the right. getResultRowMeta builds the
 * matching schema with the new field at index 0 and the source fields after it.
 */
package kd.macc.iba.faf.dataquery.func;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;

/**
 * 明细查询添加字段 - 复核明细
 */
public class FAFReportQueryReviewDetailMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    public FAFReportQueryReviewDetailMapFunction(final RowMeta rowMeta) {
        this.setSourceRowMeta(rowMeta);
    }

    @Override
    public Object[] map(final Row row) {
        final Object[] rowValues = ((AbstractRow) row).values();
        // The source array is copied rather than resized, so its length and order are kept.
        final Object[] newRowValues = new Object[rowValues.length + 1];
        newRowValues[0] = ResManager.loadKDString("明细", "FAFReportQueryReviewDetailMapFunction_0",
                "macc-faf-business", new Object[0]);
        System.arraycopy(rowValues, 0, newRowValues, 1, rowValues.length);

        return newRowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Rebuilt on each call from the source schema, so it always mirrors the layout produced by
        // map.
        final RowMeta sourceRowMeta = super.getSourceRowMeta();
        final Field[] fields = sourceRowMeta.getFields();
        final Field[] newFields = new Field[fields.length + 1];
        newFields[0] = new Field("field_review_detail", DataType.StringType, false);
        System.arraycopy(fields, 0, newFields, 1, fields.length);

        return new RowMeta(newFields);
    }

}
