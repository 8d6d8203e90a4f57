/*
 * Builds the distributed pipeline that turns entity source rows into sync detail rows. Source rows
 * are left-joined with each flex dimension's ORM data and, when the schema supplies one, with
 * per-entry dimension data. With a multi-entry configuration they are then regrouped per id.
 * Finally they are mapped through the schema's transfers and through the optional sync condition.
 * The joins must come first because the map function is built from the row metadata that exists
 * once they are done.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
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
import kd.macc.iba.faf.datasync.exec.func.DimGroupReduceFunction;
import kd.macc.iba.faf.datasync.exec.func.MultiEntryClearMapFunction;
import kd.macc.iba.faf.datasync.exec.func.SyncConditionMapFunction;
import kd.macc.iba.faf.datasync.exec.func.SyncMapFunction;

public class EntitySyncSchemaExec extends SyncSchemaExec<EntitySyncSchema> {

    private static final Log logger = LogFactory.getLog(EntitySyncSchemaExec.class);

    public EntitySyncSchemaExec(EntitySyncSchema schema, DataSyncParams params) {
        super(schema, params);
        // Inputs are resolved once, from the schema and the run parameters, when the executor is
        // created.
        this.inputs = this.schema.getInputs(this.params);
    }

    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {
        logger.info("faf-sync-data: entity schema sync exec ");
        DataSetX dataSetX = session.fromInput(inputs);
        List<DataSyncTransfer> dataTransfers = this.schema.getDataTransfers();
        Map<String, DataSyncDimension> flexMap = this.schema.getFlexDataSyncDimensionMap();
        for (DataSyncDimension syncDimension: flexMap.values()) {
            FlexSourceField flexField = syncDimension.getFlexField();
            OrmInput ormInput = flexField.getOrmInput();
            DataSetX dsxFlex = session.fromInput(ormInput);
            // The left join keeps every source row even when no flex row matches; the dimension's
            // source number column is matched to the flex data's hg column.
            JoinDataSetX joinDsX = dataSetX.leftJoin(dsxFlex).on(syncDimension.getSourceNumber(), "hg");
            FAFJoinLinkInfo joinInfo = syncDimension.getFlexFieldJoinInfo();
            // The row metadata passed here is read from dataSetX before it is reassigned, so it
            // describes the left side of this join. Each iteration stacks another join on the
            // previous result.
            dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinInfo));
        }
        Input dimInput = this.schema.getDimInput(this.params);
        if (dimInput != null) {
            DataSetX dsxDim = session.fromInput(dimInput);
            Set<String> dimFlexFields = this.schema.getDimFlexFields();
            // Dimension rows are grouped by entryid and reduced with the dim flex field set before
            // being joined on the source's _entryid_dim column.
            DataSetX entityid_dim = dsxDim.groupBy(new String[] {"entryid"}).reduceGroup(new DimGroupReduceFunction(dimFlexFields));
            FAFJoinLinkInfo joinDimInfo = new FAFJoinLinkInfo();
            joinDimInfo.setLeftField("_entryid_dim");
            joinDimInfo.setRightField("entryid");
            for (String dimFlexField : dimFlexFields) {
                // Every dim flex field is linked in as a string column.
                joinDimInfo.addLinkField(dimFlexField, DataType.StringType);
            }
            dataSetX = dataSetX.leftJoin(entityid_dim).on("_entryid_dim", "entryid").withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinDimInfo));
        }
        // Built against the row metadata as it stands after the joins, before the optional
        // multi-entry regrouping below.
        SyncMapFunction syncMapFunction = new SyncMapFunction(dataSetX.getRowMeta(), dataTransfers);
        List<DataSyncTransfer> multiEntryDataTransfers = this.schema.getMultiEntryDataTransfers();
        // Rows are grouped by id and reduced with the multi-entry transfers only when a
        // multi-entry configuration is present.
        if (this.schema.isConfigMultiEntry()) {
            dataSetX = dataSetX.groupBy(new String[]{"id"}).reduceGroup(new MultiEntryClearMapFunction(dataSetX.getRowMeta(), multiEntryDataTransfers));
        }
        DataSetX dsxOut = dataSetX.map(syncMapFunction);
        DataSyncCondition dataSyncCondition = this.schema.getDataSyncCondition();
        // The condition step is skipped when there is no condition or it is not configured.
        if (dataSyncCondition != null && dataSyncCondition.isConfig()) {
            dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(), dataSyncCondition));
        }
        outToDetail(dsxOut);
        return FAFUtils.cast(dsxOut);
    }
}
