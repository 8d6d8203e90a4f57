/*
 * Runs the inventory sync job. InvMeasureValueMapFunction fills measure values using the source
 * measures, period id and period integer, and only rows with id > 0 pass on to the transfer
 * mapping. An optional condition step follows, then virtual dimensions are stripped. The result is
 * written to detail through outToDetail and returned cast to the caller's type.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.List;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.iba.faf.datasync.exec.func.InvMeasureValueMapFunction;
import kd.macc.iba.faf.datasync.exec.func.SyncConditionMapFunction;
import kd.macc.iba.faf.datasync.exec.func.SyncMapFunction;

public class InvSyncSchemaExec extends SyncSchemaExec<InvSyncSchema> {

    private static final Log logger = LogFactory.getLog(InvSyncSchemaExec.class);

    public InvSyncSchemaExec(InvSyncSchema schema, DataSyncParams params) {
        super(schema, params);
    }

    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {
        DataSetX dataSetX = session.fromInput(inputs);

        logger.info("[faf] inv sync exec ");

        Set<String> sourceMeasures = this.schema.getSourceMeasures();

        DataSetX dsX =dataSetX.map(new InvMeasureValueMapFunction(dataSetX.getRowMeta(), sourceMeasures,this.params.getPeriodId(),this.params.getPeriodInteger()));

        List<DataSyncTransfer> dataTransfers = this.schema.getDataTransfers();
        // Rows with id not above zero are dropped before the transfers are applied.
        DataSetX dsxOut = dsX.filter("id > 0").map(new SyncMapFunction(dsX.getRowMeta(), dataTransfers));

        // 同步条件
        DataSyncCondition dataSyncCondition = this.schema.getDataSyncCondition();
        if (dataSyncCondition.isConfig()) {
            dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(), dataSyncCondition));
        }

        // 清除虚拟维度
        String[] virDims = dataTransfers.stream().filter(x -> "A".equals(x.getTransferType())).map(DataSyncTransfer::getFieldName).distinct().toArray(String[]::new);
        if (virDims.length > 0) {
            dsxOut = dsxOut.removeFields(virDims);
        }

        outToDetail(dsxOut);
        return FAFUtils.cast(dsxOut);
    }
}
