/*
 * Builds an AlgoX job session that reads rows from a data source, enriches and reshapes them into
 * one row per value, and writes them to a target table. Data flows through one DataSetX variable
 * that is reassigned at every step: an ORM query, flex-field and sub-entry joins, a grouping or
 * mapping step chosen by source type, a column-to-row flatMap, dimension translation joins, then
 * multi-class, virtual and condition mappings, timestamps and output. Each function is built from
 * the row meta of the dataset at that step, so the order of steps matters. The session is returned
 * to the caller with its output already registered.
 */
package kd.macc.iba.faf.datasync.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.algox.FAFJoinLinkFunction;
import kd.macc.iba.faf.algox.FAFJoinLinkInfo;
import kd.macc.iba.faf.algox.XDbCustomizedOutput;
import kd.macc.iba.faf.datasync.FAFDataSyncDTO;
import kd.macc.iba.faf.datasync.FAFDataSyncPOJO;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.iba.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.iba.faf.datasync.exec.util.RowXUtils;
import kd.macc.iba.faf.datasync.func.Col2RowFunction;
import kd.macc.iba.faf.datasync.func.FAFBizVoucherReduceMulitGroupFunction;
import kd.macc.iba.faf.datasync.func.FAFConditionDataFunction;
import kd.macc.iba.faf.datasync.func.FAFGlassistMapFunction;
import kd.macc.iba.faf.datasync.func.FAFGlassistReduceGroupFunction;
import kd.macc.iba.faf.datasync.func.FAFMultiClassDataFunction;
import kd.macc.iba.faf.datasync.func.FAFReplaceDataFunction;
import kd.macc.iba.faf.datasync.func.FAFSimpleDataSyncFunction;
import kd.macc.iba.faf.datasync.func.FAFSimpleReduceGroupFunction;
import kd.macc.iba.faf.datasync.func.VirtualMapFunction;
import kd.macc.iba.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;

/**
 * Holds only a static entry point; the private constructor prevents instances.
 */
public class FAFStandardEntityProcessTask {

    private static final Log logger = LogFactory.getLog(FAFStandardEntityProcessTask.class);

    private FAFStandardEntityProcessTask() {
    }

    /**
     * The dataSourceTypeEnum parameter sets the session name suffix, the reduce strategy and
     * whether functions throw; the temporary-table dedupe below instead checks
     * dto.getEntityType(), a separate value.
     */
    public static JobSession createSession(DataSourceTypeEnum dataSourceTypeEnum, FAFDataSyncDTO dto, DataSyncSchema<?> dataSyncSchema) {

        // step1 : load data by dataSourceNumber and selectFields;
        List<DataSyncTransfer> dataTransfers = dataSyncSchema.getDataTransfers();
        // Runs before buildNewRowMeta and getSelectFields are used, so the query and the output
        // meta are built after the dto has taken in the transfers' fields.
        dto.appendSelectFields(dataTransfers);

        // 最终要输出的字段
        RowMeta newRowMeta = dto.buildNewRowMeta();

        // 先追加 iba_sync_data_ + 数据源类型简写 + tableNumber_d
        JobSession session =
                AlgoX.createSession(
                        "iba_sync_data_" + dataSourceTypeEnum.toString() + "_" + dto.getTableNumber_d(),
                        ResManager.loadKDString("盈利能力分析数据同步", "FAFStandardEntityProcessTask_0", "macc-faf-business")
                );

        // 1. 定义标准Pojo
        FAFDataSyncPOJO pojo = dto.buildPaDataSyncPOJO();

        // 构建查询数据集
        OrmInput ormInput = new OrmInput("kd.macc.iba.faf.datasync.task.FAFStandardEntityProcessTask", dto.getDataSourceNumber(), dto.getSelectFields(), dto.buildQFilter(false));
        DataSetX dataSetX = session.fromInput(ormInput);

        // 处理临时表同步时, 判断是否配置了entryEntityNumber
        DataSourceTypeEnum entityType = dto.getEntityType();
        // For temporary sources, rows are deduplicated by "id" when no entry/sub-entry number is
        // set, otherwise by that configured key.
        if (DataSourceTypeEnum.TEMPPORARY == entityType) {
            String entryAndSubEntryNumber = dto.getEntryAndSubEntryNumber();
            if (StringUtils.isBlank(entryAndSubEntryNumber)) {
                dataSetX = dataSetX.distinct("id");
            } else {
                dataSetX = dataSetX.distinct(entryAndSubEntryNumber);
            }
        }

        Set<String> col2RowMeasureFields = dataSyncSchema.getCol2RowMeasureField();

        // Merges the planned output meta with the meta the query actually returns and the
        // column-to-row measure fields; it runs after the distinct so it sees the final query
        // columns.
        newRowMeta = dto.addFields(newRowMeta, dataSetX.getRowMeta(), col2RowMeasureFields);

        // 补充到字段映射关系
        for (String field : col2RowMeasureFields) {
            // Each measure field is mapped from an underscore-prefixed copy, e.g. "amt" gets
            // "_amt"; these copies are dropped again once the column-to-row step has run.
            pojo.getFieldMappings().put("_" + field, field);
        }
        logger.info(String.format("[MACC-IBA] ProcessTask SelectFields : %1$s, dataSourceNumber : %2$s", dto.getSelectFields(), dto.getDataSourceNumber()));


        // step3 :处理辅助核算项字段
        Set<String> flexFields = dto.getFlexFields();
        if (!flexFields.isEmpty()) {
            for (String flexField : flexFields) {
                // 辅助核算项维度字段与另一个维度字段存在映射关系
                for (Map.Entry<String, OrmInput> entry : dataSyncSchema.getFlexFieldOrmInput(flexField).entrySet()) {
                    DataSetX flexFieldDsx = session.fromInput(entry.getValue());
                    JoinDataSetX joinDsX = dataSetX.leftJoin(flexFieldDsx).on(flexField, "hg");
                    // 获取关联条件
                    FAFJoinLinkInfo joinLinkInfo = dto.buildGLAssistJoinLinkInfo(flexField, entry.getKey());
                    // The link function gets the left dataset's row meta, read before dataSetX is
                    // reassigned to the joined result.
                    dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinLinkInfo));

                    // With an entry number, joined rows are grouped per entry and reduced
                    // together; without one, each row is mapped on its own.
                    if (pojo.getEntryNumber() != null) {
                        Grouper group = dataSetX.groupBy(pojo.getEntryNumber());
                        dataSetX = group.reduceGroup(new FAFGlassistReduceGroupFunction(dataSetX.getRowMeta(), newRowMeta, pojo, flexField, entry.getKey()));
                    } else {
                        dataSetX = dataSetX.map(new FAFGlassistMapFunction(dataSetX.getRowMeta(), newRowMeta, pojo, flexField, entry.getKey()));
                    }
                }
            }
        }

        if (!pojo.getSubEntryFlexSet().isEmpty()) {
            logger.info("[MACC-FAF] SubEntryFlexSet : " + pojo.getSubEntryFlexSet());
            // Sub-entry flex values are read from ai_bizvoucher with buildQFilter(true), whereas
            // the main query uses false.
            OrmInput subEntryInput = new OrmInput("kd.fi.pa.datasync.PADataSyncHelper.subEntry", "ai_bizvoucher",
                    "entryentity.id as entryid, entryentity.subentryentity.flexfield as flexfield, entryentity.subentryentity.value as value",
                    dto.buildQFilter(true), dto.buildSubEntryRowMeta());

            DataSetX subEntryDataSetX = session.fromInput(subEntryInput);

            FAFJoinLinkInfo joinLinkInfo = dto.buildSubEntryJoinLinkInfo(pojo.getEntryNumber());

            // The join keys come from the link info built for the entry number, not from fixed
            // field names.
            JoinDataSetX joinDsX = dataSetX.leftJoin(subEntryDataSetX).on(joinLinkInfo.getLeftField(), joinLinkInfo.getRightField());
            dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinLinkInfo));
        }


        // step4: 结果map(), 表头或单据头 -> 每个数值一行
        boolean throwException = DataSourceTypeEnum.TEMPPORARY == dataSourceTypeEnum;
        DataSetX dsXResult;

        // BIZVOUCHER sources always group by id, even for multi-level measures; other sources
        // group by id only for multi-level measures and otherwise map row by row. The
        // throwException flag, true only for TEMPPORARY, is not passed to the bizvoucher reducer.
        if (DataSourceTypeEnum.BIZVOUCHER == dataSourceTypeEnum) {
            Grouper group = dataSetX.groupBy("id");
            dsXResult =
                    group.reduceGroup(
                            new FAFBizVoucherReduceMulitGroupFunction(dataSetX.getRowMeta(), newRowMeta, pojo));
        } else if (pojo.isMultiLevelMeasure()) {
            Grouper group = dataSetX.groupBy("id");
            dsXResult = group.reduceGroup(new FAFSimpleReduceGroupFunction(dataSetX.getRowMeta(), newRowMeta, pojo, flexFields, throwException));
        } else {
            dsXResult = dataSetX.map(new FAFSimpleDataSyncFunction(dataSetX.getRowMeta(), newRowMeta, pojo, flexFields, throwException));
        }

        // step5: 列转行
        Set<String> dimensionNumberSet = dataSyncSchema.getDimensionMapEntry()
                .stream().map(x -> x.getString("dimension.number"))
                .collect(Collectors.toSet());

        // Expands each row into one row per value, using the transfers and the dimension numbers
        // taken from the schema's dimension map entries.
        dsXResult =
                dsXResult.flatMap(new Col2RowFunction(dsXResult.getRowMeta(), dataTransfers, throwException, dimensionNumberSet));

        Set<String> col2RowFields = col2RowMeasureFields.stream().map(x -> "_" + x).collect(Collectors.toSet());
        // Drops the underscore-prefixed measure copies added to the field mappings earlier.
        dsXResult = dsXResult.removeFields(col2RowFields.toArray(new String[0]));

        List<String> needRemoveFiled = new ArrayList<>(10);
        // 获取维度映射关系
        Map<String, Map<String, String>> transFormMap = dto.getTransFormMap();

        // 添加多类别维度数据
        List<MultiClassDimensionInfo> multiClassDimensionInfoList = dto.getMultiClassDimensionInfoList();
        // Groups multi-class settings by source entity so that each translation key below can look
        // up its own settings.
        Map<String, List<MultiClassDimensionInfo>> multiClassMap = multiClassDimensionInfoList.stream().collect(Collectors.groupingBy(MultiClassDimensionInfo::getSourceEntity));

        // Each source entity is read once with its mapped fields plus id under an alias; for a key
        // "x" the alias is "xjoinid".
        for (Map.Entry<String, Map<String, String>> stringMapEntry : transFormMap.entrySet()) {
            String key = stringMapEntry.getKey();
            List<MultiClassDimensionInfo> multiClassDimensionInfo = multiClassMap.get(key);
            String aliasId = key + "joinid";
            Map<String, String> value = stringMapEntry.getValue();
            // The HashSet drops duplicate field expressions, so the select order is not kept.
            Set<String> valueSet = new HashSet<>(value.values());
            if (multiClassDimensionInfo != null) {
                valueSet.addAll(multiClassDimensionInfo.stream().map(MultiClassDimensionInfo::getSelectTypeField).collect(Collectors.toSet()));
            }
            String selectFields = String.join(",", valueSet);
            // The filter is null, so every row of the entity is read for the join.
            OrmInput keyInput = new OrmInput("kd.fi.pa.datasync.transProperty.key", key, selectFields + ", id as " + aliasId, null);
            DataSetX keyDs = session.fromInput(keyInput);

            Map<String, MultiClassDimensionInfo> multiClassDimensionInfoMap = (multiClassDimensionInfo == null) ? Collections.emptyMap() :
                    multiClassDimensionInfo.stream().collect(Collectors.toMap(MultiClassDimensionInfo::getTargetField, x -> x));
            for (Map.Entry<String, String> entry : value.entrySet()) {
                // Keys containing "$" are replaced in place: the value column is joined in,
                // swapped in by FAFReplaceDataFunction, and then the joined fields and the key
                // column are removed.
                if (entry.getKey().contains("$")) {
                    // For "name as nm" the join reads the alias "nm"; a value without " as " is
                    // used as it stands.
                    String useField = entry.getValue().contains(" as ") ? entry.getValue().split(" as ")[1].trim() : entry.getValue();
                    List<String> selectFieldList = new ArrayList<>(Arrays.asList(useField, aliasId));

                    MultiClassDimensionInfo multiClassInfo = null;
                    // When a multi-class setting targets this key, its item class type alias is
                    // also selected and given to the replace function.
                    if (multiClassDimensionInfoMap.get(entry.getKey()) != null) {
                        multiClassInfo = multiClassDimensionInfoMap.get(entry.getKey());
                        selectFieldList.add(multiClassInfo.getItemClassTypeAlias());
                    }
                    DataSetX ds = keyDs.select(selectFieldList.toArray(new String[0]));
                    List<String> removeField = new ArrayList<>(selectFieldList);
                    removeField.add(entry.getKey());
                    JoinDataSetX joinDataSetX = dsXResult.leftJoin(ds).on(entry.getKey(), aliasId);
                    dsXResult = joinDataSetX.map(new FAFReplaceDataFunction(useField, entry.getKey(), joinDataSetX.getRowMeta(), multiClassInfo))
                            .removeFields(removeField.toArray(new String[0]));
                    // Skips the plain join path, which would join the same key a second time.
                    continue;
                }
                // Other keys hold a comma-separated field list; only aliases (or trimmed names)
                // are selected from the entity dataset.
                String[] aliasFields = entry.getValue().split(",");
                List<String> selectFieldList = new ArrayList<>(aliasFields.length + 1);
                for (String field : aliasFields) {
                    if (field.contains(" as ")) {
                        selectFieldList.add(field.split(" as ")[1].trim());
                    } else {
                        selectFieldList.add(field.trim());
                    }
                }
                selectFieldList.add(aliasId);
                // 转换表去除重复数据
                DataSetX ds = keyDs.select(selectFieldList.toArray(new String[0])).distinct(aliasId);
                JoinDataSetX joinDataSetX = dsXResult.leftJoin(ds).on(entry.getKey(), aliasId);
                // Only the join alias is dropped now; the joined fields stay so later functions
                // can read them.
                dsXResult = joinDataSetX.removeFields(aliasId);
                selectFieldList.remove(aliasId);
                // These fields are removed only after the multi-class, virtual and condition
                // mappings have run.
                needRemoveFiled.addAll(selectFieldList);
            }
        }

        if (!multiClassDimensionInfoList.isEmpty()) {
            dsXResult = dsXResult.map(new FAFMultiClassDataFunction(dsXResult.getRowMeta(), multiClassDimensionInfoList));
            // Only aliases flagged as original fields are dropped, once each, because several
            // settings may share an alias.
            String[] removeFields = multiClassDimensionInfoList.stream().filter(MultiClassDimensionInfo::isIfOriginalField)
                    .map(MultiClassDimensionInfo::getItemClassTypeAlias).distinct().toArray(String[]::new);
            dsXResult = dsXResult.removeFields(removeFields);
        }

        dsXResult = dsXResult.map(new VirtualMapFunction(dsXResult.getRowMeta(), pojo));
        // The virtual dimension columns are removed once VirtualMapFunction has used them.
        dsXResult = dsXResult.removeFields(dto.getVirtualDimensions().toArray(new String[0]));

        if (!dto.getDimConditionDTOS().isEmpty()) {
            dsXResult = dsXResult.map(new FAFConditionDataFunction(dsXResult.getRowMeta(), dto.getDimConditionDTOS()));
        }

        // Skips the call when no plain translation join was made.
        if (!needRemoveFiled.isEmpty()) {
            dsXResult = dsXResult.removeFields(needRemoveFiled.toArray(new String[0]));
        }

        // A single Date is taken while the job is built, so createtime and createstamp hold the
        // same instant on every row.
        Date date = new Date();
        DataSetX out = dsXResult.addFields(new Field[]{new Field("createtime", DataType.TimestampType),
                new Field("createstamp", DataType.LongType)}, new Object[]{date, date.getTime()});
        // Date columns are converted to match the sync model's designer before output.
        out = RowXUtils.dateTypeConvert(out, dto.getSyncModel().getModeldesigner());
        // The insert statement is built from the final row meta, so its columns are exactly those
        // left after every removal above.
        out.output(new XDbCustomizedOutput(dataSyncSchema.buildXSQLBuilderInsertDetail(out.getRowMeta())));
        return session;
    }

}
