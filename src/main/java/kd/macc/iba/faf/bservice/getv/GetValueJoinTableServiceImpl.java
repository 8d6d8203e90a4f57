/*
 * Fully rebuilds the get-value model's table from its join-table query while holding the sync
 * lock. The steps are: empty the table, run the query named by "getdataconfig_tag", fill null
 * dimension cells and trim long strings, add an id column, then write every row through an output
 * built from the insert SQL. The order matters because the insert SQL is built from the final row
 * meta, which includes the added id column.
 */
package kd.macc.iba.faf.bservice.getv;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.macc.iba.faf.algox.XDbCustomizedGenerateIDOutput;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.bservice.func.DimensionNullToDefaultValueMapFunc;
import kd.macc.iba.faf.bservice.getv.join.JoinTableServiceImpl;
import kd.macc.iba.faf.bservice.lock.IndexModelLockType;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.designer.meta.MetaUtil;
import kd.macc.iba.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;

public class GetValueJoinTableServiceImpl extends GetValueService {
    public GetValueJoinTableServiceImpl(GetValueModelBusinessDynamic dynamic) {
        super(dynamic);
    }

    @Override
    public void syncdata(Set<Long> periodIds) {
        GetValueModelBusinessDynamic getvModel = getDynamic();
        try {
            // The lock is taken before the table is emptied, and unLock in finally releases it
            // even when a later step throws.
            getvModel.tryLock(IndexModelLockType.LOCK_SYNCDATA);
            // The table is emptied before any rows are written, so every sync replaces all data
            // instead of adding to it.
            MetaUtil.clearTableData(getvModel.getDataBaseType(), getvModel.getTableNumber());
            JoinTableServiceImpl joinTableService = new JoinTableServiceImpl(getvModel.getDynamic().getString("getdataconfig_tag"));
            DataSet dataSet = joinTableService.testQuery();
            List<Dimension> dimensions = getvModel.getDimensions();
            dataSet = dataSet.map(
                    new FAFAdapterAlgoMapFunction(
                            new DimensionNullToDefaultValueMapFunc(dataSet.getRowMeta(), dimensions)));
            // Adds an "id" column with the constant value "0", so the row meta used for the insert
            // SQL contains an id field.
            dataSet = dataSet.addField("0", "id");
            XSQLBuilder xsqlBuilder = getvModel.buildInsertSQL(dataSet.getRowMeta());
            XDbCustomizedGenerateIDOutput output = new XDbCustomizedGenerateIDOutput(xsqlBuilder);
            // The output must be opened before rows are written and closed after the last row.
            output.open();
            try {
                for (Row row : dataSet){
                    output.write(((AbstractRow)row).values());
                }
            } finally {
                output.close();
            }
        }finally {
            getvModel.unLock();
        }
    }
}
