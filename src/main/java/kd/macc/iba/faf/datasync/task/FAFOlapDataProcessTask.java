/*
 * Runs multidimensional extraction for one scheme. validateDimMembersAndGetSQlBuilder splits the
 * query into one OlapSQLBuilder per member of the first extracting dimension.
 * getEntityNumberTransIdMap builds member-number-to-id lookups for the source dimensions. execute
 * takes one builder and that lookup and builds an AlgoX job that reads the cube and pivots
 * measure-member rows into measure columns. It then rewrites type "1" transfers on source
 * dimensions into type "2" lookups, stamps the creation time and writes the rows to the model's
 * detail table. The singleton holds no state.
 */
package kd.macc.iba.faf.datasync.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.algox.XDbCustomizedOutput;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.iba.faf.datasync.exec.data.DataSyncMapping;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.iba.faf.datasync.exec.func.BcmRowToColGroupReduceFunction;
import kd.macc.iba.faf.datasync.exec.func.SyncMapFunction;
import kd.macc.iba.faf.datasync.olap.Input.CubeInput;
import kd.macc.iba.faf.dto.OlapDataExtractingDTO;
import kd.macc.iba.faf.olap.OlapMultipleSplitSQLBuilder;
import kd.macc.iba.faf.olap.OlapSQLBuilder;

/**
 * 多维数据取数：按多维查询读取多维库，度量成员行转为度量列，来源维度的成员编号换为维度值 id，
 * 再按取数方案的转换写入分析模型明细表
 */
public class FAFOlapDataProcessTask {

    private static final FAFOlapDataProcessTask INSTANCE = new FAFOlapDataProcessTask();

    private FAFOlapDataProcessTask() {
    }

    public static FAFOlapDataProcessTask getInstance() {
        return INSTANCE;
    }

    /**
     * 多维查询，每个要取的组织成员一个；选取来源维度与度量成员组合的维度。
     * 没有要取的成员或度量时提示
     */
    public OlapMultipleSplitSQLBuilder validateDimMembersAndGetSQlBuilder(OlapDataExtractingDTO dto) {
        if (dto.getMeasureMembers().isEmpty() || dto.getExtractingValues().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("多维取数方案没有度量或要取的组织、期间成员。", "FAFOlapDataProcessTask_0", "macc-faf-business"));
        }
        // Selected dimensions are the source dimensions plus every dimension used in any measure's
        // member combination, each listed once.
        Set<String> selectDims = new LinkedHashSet<>(dto.getSourceDims());
        for (Map<String, String> members : dto.getMeasureMembers().values()) {
            selectDims.addAll(members.keySet());
        }
        Map<String, Set<String>> extractingValues = dto.getExtractingValues();
        // The first key of the extracting map is the split dimension, so its order decides the
        // split. For example, {Entity: {E1, E2}, Period: {P1}} gives two builders, each filtered
        // to one entity and to P1.
        String splitDim = extractingValues.keySet().iterator().next();
        OlapMultipleSplitSQLBuilder multipleSplitSQLBuilder = new OlapMultipleSplitSQLBuilder();
        for (String member : extractingValues.get(splitDim)) {
            OlapSQLBuilder builder = new OlapSQLBuilder(dto.getCatalog(), dto.getServiceType());
            selectDims.forEach(builder::select);
            // The extracting dimensions are selected too, so each cube row carries its
            // organization and period members.
            extractingValues.keySet().forEach(builder::select);
            for (Map.Entry<String, Set<String>> values : extractingValues.entrySet()) {
                builder.where(values.getKey(), values.getKey().equals(splitDim) ? Collections.singleton(member) : values.getValue());
            }
            for (Map<String, String> members : dto.getMeasureMembers().values()) {
                for (Map.Entry<String, String> dimMember : members.entrySet()) {
                    // Every measure's members are added to their dimension's filter, so the query
                    // returns the union across all measures. Two measures on Account with members
                    // A1 and A2 filter Account to {A1, A2}.
                    Set<String> filter = builder.getDimFilters().computeIfAbsent(dimMember.getKey(), k -> new LinkedHashSet<>());
                    filter.add(dimMember.getValue());
                }
            }
            multipleSplitSQLBuilder.add(builder);
        }
        return multipleSplitSQLBuilder;
    }

    /**
     * 来源维度的成员编号到维度值 id：多维维度到（编号到 id），维度值为取数方案对应维度的来源实体的记录
     */
    public Map<String, Map<String, Long>> getEntityNumberTransIdMap(OlapDataExtractingDTO dto, OlapMultipleSplitSQLBuilder multipleSplitSQLBuilder) {
        Map<String, Map<String, Long>> map = new HashMap<>();
        // The schema is built from the scheme id on each call.
        DataSyncSchema<?> schema = BusinessDynamicObjectFactory.createDataSyncSchema(dto.getSchemaId());
        for (DataSyncDimension dimension : schema.getSyncDimensionMap().values()) {
            String entity = dimension.getSourceEntityname();
            // Skips dimensions that are not source dimensions of the query or that have no source
            // entity.
            if (!dto.getSourceDims().contains(dimension.getSourceNumber()) || entity == null || entity.isEmpty()) {
                continue;
            }
            Map<String, Long> numberToId = new HashMap<>();
            // Loads the id and number of every record of the entity with no filter. If two records
            // share a number, the later one wins.
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", null)) {
                numberToId.put(row.getString("number"), row.getLong("id"));
            }
            map.put(dimension.getSourceNumber(), numberToId);
        }
        return map;
    }

    /**
     * 一个多维查询的取数作业
     */
    public JobSession execute(OlapDataExtractingDTO dto, Long modelId, OlapSQLBuilder sqlBuilder, Map<String, Map<String, Long>> entityNumberTransIdMap) {
        JobSession session = AlgoX.createSession("iba_FAFOlapDataProcessTask_" + modelId,
                ResManager.loadKDString("智能经营分析多维数据同步", "FAFOlapDataProcessTask_1", "macc-faf-business"));
        String[] selectDims = sqlBuilder.getSelectDims();
        List<Field> fields = new ArrayList<>(selectDims.length + 1);
        // The amount column comes first, followed by each selected dimension as text; the cube
        // input fills rows in this layout.
        fields.add(new Field("_faf_FMoney", DataType.BigDecimalType));
        for (String dim : selectDims) {
            fields.add(new Field(dim, DataType.StringType));
        }
        RowMeta cubeRowMeta = new RowMeta(fields.toArray(new Field[0]));
        CubeInput cubeInput = new CubeInput(cubeRowMeta, sqlBuilder.getCatalog(), sqlBuilder.getServiceType(), selectDims, sqlBuilder.getDimFilters());
        DataSetX dataSetX = session.fromInput(cubeInput);
        // Inverts the measure map to member combination → measure key, for the reducer to name
        // columns. Two measures with the same combination collapse to the later one.
        Map<Map<String, String>, String> measureMap = new LinkedHashMap<>();
        Set<String> memberDims = new LinkedHashSet<>();
        for (Map.Entry<String, Map<String, String>> measure : dto.getMeasureMembers().entrySet()) {
            measureMap.put(measure.getValue(), measure.getKey());
            memberDims.addAll(measure.getValue().keySet());
        }
        List<String> groupBy = new ArrayList<>();
        // Groups by every selected dimension that no measure uses, so each group holds one cell's
        // measure rows. For example, selected [Entity, Period, Account] with measures on Account
        // gives groupBy [Entity, Period].
        for (String dim : selectDims) {
            if (!memberDims.contains(dim)) {
                groupBy.add(dim);
            }
        }
        DataSetX dsxSource = dataSetX.groupBy(groupBy.toArray(new String[0]))
                .reduceGroup(new BcmRowToColGroupReduceFunction(cubeRowMeta, selectDims, measureMap));
        // Transfers are changed in place on this freshly built schema, so other calls' schemas are
        // untouched.
        DataSyncSchema<?> schema = BusinessDynamicObjectFactory.createDataSyncSchema(dto.getSchemaId());
        List<DataSyncTransfer> transfers = schema.getDataTransfers();
        for (DataSyncTransfer transfer : transfers) {
            Map<String, Long> numberToId = entityNumberTransIdMap.get(transfer.getSourceFieldName());
            // A type "1" transfer on a source dimension with a lookup becomes a type "2" mapping.
            // Each key is DataSyncMapping.toKey of the single member number, and the mapped value
            // is the record id.
            if ("1".equals(transfer.getTransferType()) && numberToId != null) {
                Map<String, Object> sourceToTarget = new HashMap<>();
                for (Map.Entry<String, Long> member : numberToId.entrySet()) {
                    sourceToTarget.put(DataSyncMapping.toKey(Collections.singletonList(member.getKey())), member.getValue());
                }
                transfer.setTransferType("2");
                transfer.setSourceFields(Collections.singletonList(transfer.getSourceFieldName()));
                transfer.setS_sourceToTarget(sourceToTarget);
            }
        }
        // SyncMapFunction applies the rewritten transfers to the pivoted rows.
        DataSetX dsxOut = dsxSource.map(new SyncMapFunction(dsxSource.getRowMeta(), transfers));
        // Every row of this job gets the same creation time, and createstamp holds that instant in
        // milliseconds.
        Date date = new Date();
        DataSetX out = dsxOut.addFields(new Field[]{new Field("createtime", DataType.TimestampType),
                new Field("createstamp", DataType.LongType)}, new Object[]{date, date.getTime()});
        // The insert is built from the final row meta, so it includes the two added time columns.
        out.output(new XDbCustomizedOutput(schema.buildXSQLBuilderInsertDetail(out.getRowMeta())));
        return session;
    }
}
