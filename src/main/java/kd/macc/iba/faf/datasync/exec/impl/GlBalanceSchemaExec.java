/*
 * Builds the pipeline that turns general ledger balance rows into sync detail rows. Source rows
 * are left-joined with each flex dimension's ORM data and, when needed, with account view fields.
 * They are then flat-mapped through the transfers, so one balance row can yield several output
 * rows. Finally they pass through the optional sync condition and lose their transfer-only fields
 * before being written to detail.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.algox.FAFJoinLinkFunction;
import kd.macc.iba.faf.algox.FAFJoinLinkInfo;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasource.dynamic.FlexSourceField;
import kd.macc.iba.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.iba.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.iba.faf.datasync.exec.func.SyncConditionMapFunction;
import kd.macc.iba.faf.datasync.exec.func.SyncFlatMapFunction;

public class GlBalanceSchemaExec extends SyncSchemaExec<GlBalanceSyncSchema> {

    private static final Log logger = LogFactory.getLog(GlBalanceSchemaExec.class);

    public GlBalanceSchemaExec(GlBalanceSyncSchema schema, DataSyncParams params) {
        super(schema, params);
    }

    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {
        DataSetX dataSetX = session.fromInput(inputs);
        logger.info("[faf] inv sync exec ");
        List<DataSyncTransfer> dataTransfers = this.schema.getDataTransfers();
        Map<String, DataSyncDimension> flexMap = this.schema.getFlexDataSyncDimensionMap();
        for (DataSyncDimension syncDimension: flexMap.values()) {
            FlexSourceField flexField = syncDimension.getFlexField();
            OrmInput ormInput = flexField.getOrmInput();
            DataSetX dsxFlex = session.fromInput(ormInput);
            JoinDataSetX joinDsX = dataSetX.leftJoin(dsxFlex).on(syncDimension.getSourceNumber(), "hg");
            FAFJoinLinkInfo joinInfo = syncDimension.getFlexFieldJoinInfo();
            // The row metadata is read before reassignment, so the link function sees the left
            // side of each join.
            dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinInfo));
        }
        // The account view is joined only when more than one account select field is configured.
        if (((GlBalanceSyncSchema) this.schema).getAccountSelectField().size() > 1) {
            OrmInput accountViewInput = new OrmInput(
                "kd.fi.pa.datasync.GlBalanceSchemaExec.accountView",
                "bd_accountview",
                String.join(",", ((GlBalanceSyncSchema) this.schema).getAccountSelectField()), null);
            DataSetX accountViewDsx = session.fromInput(accountViewInput);
            // Rows are matched on the source account against the view's id, and id is then dropped
            // from the joined result.
            dataSetX = dataSetX.leftJoin(accountViewDsx).on("account", "id").removeFields("id");
        }
        // Dimension numbers are taken from the dimension map entries and passed to the flat map
        // along with the transfers.
        Set<String> dimensionNumberSet = this.schema.getDimensionMapEntry().stream()
            .map(x -> x.getString("dimension.number")).collect(Collectors.toSet());
        DataSetX dsxOut = dataSetX.flatMap(new SyncFlatMapFunction(
            dataSetX.getRowMeta(), dataTransfers, dimensionNumberSet));
        DataSyncCondition dataSyncCondition = this.schema.getDataSyncCondition();
        if (dataSyncCondition != null && dataSyncCondition.isConfig()) {
            dsxOut = dsxOut.map(
                new SyncConditionMapFunction(dsxOut.getRowMeta(), dataSyncCondition));
        }
        // Transfers of type A are removed only after the condition step, so the condition still
        // sees those fields while the detail output does not.
        Set<String> virtualFields = dataTransfers.stream()
            .filter(x -> "A".equals(x.getTransferType()))
            .map(DataSyncTransfer::getFieldName)
            .collect(Collectors.toSet());
        dsxOut = dsxOut.removeFields(virtualFields.toArray(new String[0]));
        outToDetail(dsxOut);
        return FAFUtils.cast(dsxOut);
    }
}
