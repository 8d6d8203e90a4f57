/*
 * Reduce step that runs once per organization group and loads the existing summary rows that the
 * group's details may touch. It gathers the periods and dimension hashes seen in the group. When
 * the summary needs calculation, it adds the previous period as well. It then queries the model
 * entity for rows matching the organization, those periods and those hashes. Each result row is
 * laid out in the input row layout, with every selected field converted to that column's type.
 */
package kd.macc.iba.faf.datasync.exec.func;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.datasync.exec.data.DataExecSummary;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;

/**
 * 按组织提取汇总数据：一个组织的待汇总明细所涉及的维度哈希、期间（需计算时含上期）在汇总表中的行，
 * 按明细的字段布局输出
 */
public class IncrementSummaryGroupReduceFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = -1384523916617046470L;

    private final RowMeta rowMeta;

    private final DataExecSummary syncSummary;

    public IncrementSummaryGroupReduceFunction(RowMeta rowMeta, DataExecSummary syncSummary) {
        this.rowMeta = rowMeta;
        this.syncSummary = syncSummary;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        DataSyncModel model = syncSummary.getModel();
        int orgIndex = rowMeta.getFieldIndex(model.getOrgNumber());
        int periodIndex = rowMeta.getFieldIndex(model.getPeriodNumber());
        int dimHashIndex = rowMeta.getFieldIndex("dimhash");
        Object org = null;
        Set<Object> periods = new HashSet<>();
        Set<String> dimHashes = new HashSet<>();
        for (RowX row : rows) {
            // The organization is taken from the last row, which is consistent only because every
            // row of a group shares it.
            org = row.get(orgIndex);
            periods.add(row.get(periodIndex));
            dimHashes.add(row.getString(dimHashIndex));
        }
        // An empty group, or a last row whose organization is null, skips the query.
        if (org == null) {
            return;
        }
        if (syncSummary.needCalc()) {
            periods.add(syncSummary.getPrePeriodId());
        }
        QFilter[] filters = new QFilter[]{new QFilter(model.getOrgNumber(), "=", org),
                new QFilter(model.getPeriodNumber(), "in", periods), new QFilter("dimhash", "in", dimHashes)};
        List<String> fields = model.getSelectFieldList();
        // try-with-resources closes the dataset after all rows are collected, and also when the
        // query or conversion fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-sync-data-increment-summary", model.getEntitynumber(),
                model.getSelectFields(), filters, null)) {
            for (Row row : dataSet) {
                RowX rowX = new RowX(rowMeta.getFieldCount());
                // Columns outside the select list stay null in the output row.
                for (String field : fields) {
                    int index = rowMeta.getFieldIndex(field);
                    rowX.set(index, rowMeta.getField(index).getDataType().convertValue(row.get(field)));
                }
                collector.collect(rowX);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
