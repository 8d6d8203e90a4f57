/*
 * Runs a BCM sync schema as a job. It reads the schema's inputs and groups the rows so that each
 * group's measure-member rows become measure columns. Source member numbers are then switched to
 * ids, the schema's transfers are applied, fields of transfer type "A" are removed, and the result
 * is written to detail. Each stage derives its row meta from the output of the stage before it, so
 * the order of the steps is fixed.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.iba.faf.datasync.exec.func.BcmNumberToIdMapFunction;
import kd.macc.iba.faf.datasync.exec.func.BcmRowToColGroupReduceFunction;
import kd.macc.iba.faf.datasync.exec.func.SyncMapFunction;

public class BcmSyncSchemaExec extends SyncSchemaExec<BcmSyncSchema> {

    private static final Log logger = LogFactory.getLog(BcmSyncSchemaExec.class);

    public BcmSyncSchemaExec(BcmSyncSchema schema, DataSyncParams params) {
        super(schema, params);
    }


    @Override
    protected DataSetX exec(final JobSession session, final Input[] inputs) {
        // 加载所有分录
        DataSetX dataSetX = session.fromInput(inputs);
        // 来源Bcm维度number
        String[] importDimension = schema.getImportDimionsions();
        logger.info("[faf] bcm sync exec : import dimension {}", Arrays.toString(importDimension));
        Map<Map<String, String>, String> importMeasureMap = schema.getImportMeasureMap();
        logger.info("[faf] bcm sync exec : import measure map {}", importMeasureMap);

        // Collects every dimension that appears in any measure's member map. These fields differ
        // between the rows of one measure group, so they must not be grouping keys.
        Set<Map<String, String>> maps = importMeasureMap.keySet();
        Set<String> set = new HashSet<>(maps.size());
        for (Map<String,String> map:maps){
            set.addAll(map.keySet());
        }
        List<String> groupBy = new ArrayList<>();

        RowMeta rowMeta = dataSetX.getRowMeta();
        Field[] fields = rowMeta.getFields();
        // For example, with fields Entity, Account, Year and _faf_FMoney and measures keyed on
        // Account, the grouping keys are Entity and Year.
        for (Field field : fields) {
            if (!field.getDataType().equals(DataType.BigDecimalType) && !set.contains(field.getName())) {
                // 除成员字段的其他字段都可以为分组键
                groupBy.add(field.getName());
            }
        }
        // 行转列：按分组键将度量成员行合并
        DataSetX dsxSource = dataSetX.groupBy(groupBy.toArray(new String[0]))
                .reduceGroup(new BcmRowToColGroupReduceFunction(dataSetX.getRowMeta(), importDimension, importMeasureMap));
        Map<String, BcmSyncDimension> importDimionsionMap = schema.getImportDimionsionMap();
        // 把成员code切换成id
        DataSetX dsx2 = dsxSource.map(
                new BcmNumberToIdMapFunction(
                        dsxSource.getRowMeta(),
                        importDimionsionMap));
        List<DataSyncTransfer> dataTransfers = getSchema().getDataTransfers();
        // mapping
        DataSetX dsxOut = dsx2.map(
                new SyncMapFunction(
                        dsx2.getRowMeta(),
                        dataTransfers));
        // Field names of transfer type "A" are deduplicated and removed only after the mapping has
        // used them.
        String[] virDims = dataTransfers.stream().filter(x -> "A".equals(x.getTransferType()))
                .map(DataSyncTransfer::getFieldName).distinct().toArray(String[]::new);
        if (virDims.length > 0) {
            dsxOut = dsxOut.removeFields(virDims);
        }
        // write to detail
        this.outToDetail(dsxOut);

        return FAFUtils.cast(dsxOut);
    }

}
