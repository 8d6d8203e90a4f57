/*
 * Prepends a string column, field_review_source, that shows the localized source-bill label when
 * the row's sourceformid is non-blank and not listed in ignoreFormIds, and an empty string
 * otherwise. The original values shift one place right, and getResultRowMeta adds the matching
 * field at index 0.
 */
package kd.macc.iba.faf.dataquery.func;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 明细查询添加字段 - 源单
 */
public class FAFReportQuerySourceBillMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private final int offsetSourceFormId;
    /**
     * Form ids that never get the label; matched exactly and case-sensitively by value.
     */
    public static final String[] ignoreFormIds = new String[]{"gl_balance", "bcm", "epm"};

    public FAFReportQuerySourceBillMapFunction(final RowMeta rowMeta) {
        this.setSourceRowMeta(rowMeta);
        // Resolved once against the source schema, so rows passed to map must use that same
        // layout.
        this.offsetSourceFormId = rowMeta.getFieldIndex("sourceformid");
    }

    @Override
    public Object[] map(final Row row) {
        final Object[] rowValues = ((AbstractRow) row).values();
        final Object[] newRowValues = new Object[rowValues.length + 1];
        // Read from the original row, before its values are shifted one place right.
        final String sourceFormId = row.getString(this.offsetSourceFormId);
        // Example: "gl_balance", null or whitespace all give ""; any other non-blank form id gets
        // the label.
        if (StringUtils.isNotBlank(sourceFormId) && !ArrayUtils.contains(ignoreFormIds, sourceFormId)) {
            newRowValues[0] = ResManager.loadKDString("源单", "FAFReportQuerySourceBillMapFunction_0",
                    "macc-faf-business", new Object[0]);
        } else {
            newRowValues[0] = "";
        }
        System.arraycopy(rowValues, 0, newRowValues, 1, rowValues.length);

        return newRowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        final RowMeta sourceRowMeta = super.getSourceRowMeta();
        final Field[] fields = sourceRowMeta.getFields();
        final Field[] newFields = new Field[fields.length + 1];
        newFields[0] = new Field("field_review_source", DataType.StringType, false);
        System.arraycopy(fields, 0, newFields, 1, fields.length);

        return new RowMeta(newFields);
    }

}
