package kd.macc.iba.faf.fas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.designer.ModelBusinessServiceHelper;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.dto.FAFDateRange;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.mservice.ModelCommonServiceHelper;

/**
 * Static helpers for index analysis. They gather an index's dimensions from its
 * FAFIndexDynamicObject root, map dimensions to base data entities, key types and enum titles, and
 * turn serialized filter conditions into QFilters or cleaned JSON. They also convert parameter
 * values to a dimension's key type, resolve index ids in a given order, and configure a FAFIndex
 * from report parameters. The methods share no state; callers usually pair
 * getDimensionPrimaryKeyType with covertTypeTo and getIndexModelSimpleQFilter with a model's table
 * number from getEntityNumber.
 */
public class FAFIndexBusinessHelper {

    /**
     * 获取各指标共有的维度（不去重）
     */
    public static List<DynamicObject> loadAllDimensions(Object... pkValues) {
        // Stays null when no keys are passed, so callers get null rather than an empty list.
        List<DynamicObject> list = null;
        for (Object pkValue : pkValues) {
            FAFIndex root = FAFIndexDynamicObject.create(pkValue).getRoot();
            if (list == null) {
                list = root.getDimensions();
            } else {
                // retainAll narrows the running list to dimensions also found on this index,
                // keeping the first index's order and its duplicates.
                list.retainAll(root.getDimensions());
            }
        }
        return list;
    }

    /**
     * 获取指标所有维度ID（不去重）
     */
    public static List<Object> loadAllDimensionIds(Object pkId) {
        FAFIndex root = FAFIndexDynamicObject.create(pkId).getRoot();
        // Keeps one id per dimension entry, so repeated dimensions give repeated ids.
        return root.getDimensions().stream()
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
    }

    /**
     * 获取指标所有维度ID（去重）
     */
    public static Set<Object> loadAllDimensionIdSet(Object pkId) {
        FAFIndex root = FAFIndexDynamicObject.create(pkId).getRoot();
        // Same source as loadAllDimensionIds, but collected into a set so repeated ids collapse.
        return root.getDimensions().stream()
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());
    }

    public static String getEntityNumber(DynamicObject dyModel) {
        // A null model yields null instead of calling the table lookup.
        if (dyModel != null)
            return ModelCommonServiceHelper.getTableNumber(dyModel);


        return null;
    }

    public static String getBasedataByDimension(DynamicObject dimension) {
        String dimensiontype = dimension.getString("dimensiontype");
        // Base data dimensions return the id of their configured source entity; assistant data
        // always maps to one fixed entity; other types return null.
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype))
            return dimension.getString("dimensionsource_id");

        if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype))
            return "bos_assistantdata_detail";

        return null;
    }

    /**
     * dimensionMap枚举维度number->枚举对象Map<value,title>
     */
    public static Map<String, Map<Object, String>> getEnumDimMap(Map<Object, DynamicObject> dimensionMap) {
        // Only enum-type dimensions are kept; the map's keys are ignored and results are keyed by
        // dimension number.
        List<DynamicObject> enumDimList = dimensionMap.values().stream()
                .filter(dy -> FAFDimensionTypeEnum.DENUMS.eqScene(dy.getString("dimensiontype")))
                .collect(Collectors.toList());
        Map<String, Map<Object, String>> result = new HashMap<>(enumDimList.size());
        for (DynamicObject enumDimDy : enumDimList) {
            DynamicObjectCollection enumValueCol = enumDimDy.getDynamicObjectCollection("entryentityenums");
            // Collectors.toMap throws IllegalStateException if two enum rows share the same value.
            Map<Object, String> collect = enumValueCol.stream()
                    .collect(Collectors.toMap(row -> row.get("value"),
                            row -> row.getString("title")
                    ));
            result.put(enumDimDy.getString("number"), collect);
        }

        return result;
    }

    public static List<QFilter> getIndexModelQFilter(String entityNumber, String conditionJson) {
        // An empty condition gives an empty list; otherwise the list holds at most one filter, or
        // none when parsing gives null.
        if (StringUtils.isEmpty(conditionJson)) {
            return new ArrayList<>(0);
        } else {
            ArrayList<QFilter> list = new ArrayList<>(1);
            QFilter qFilter = getIndexModelSimpleQFilter(entityNumber, conditionJson);
            if (qFilter != null) {
                list.add(qFilter);
            }
            return list;
        }
    }

    public static QFilter getIndexModelSimpleQFilter(String entityNumber, String conditionJson) {
        try {
            if (StringUtils.isEmpty(conditionJson)) {
                return null;
            } else {
                // 解析filterCondition
                FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
                List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                for (SimpleFilterRow simpleFilterRow : filterRow) {
                    String fieldName = simpleFilterRow.getFieldName();
                    // A path such as org.name is cut back to org, so the filter applies to the
                    // field itself.
                    int charIndex = fieldName.indexOf(".");
                    if (charIndex > -1) {
                        simpleFilterRow.setFieldName(fieldName.substring(0, charIndex));
                        // For such path fields, compare type "9" is rewritten to "83" with a
                        // single value "0"; other compare types keep their values.
                        if ("9".equals(simpleFilterRow.getCompareType())) {
                            simpleFilterRow.setCompareType("83");
                            FilterValue filterValue = new FilterValue();
                            filterValue.setValue("0");
                            simpleFilterRow.setValue(Collections.singletonList(filterValue));
                        }
                    }
                }

                // 生成QFilter
                FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache
                        .getDataEntityType(entityNumber), filterCondition, new DefaultFilterValueSetter() {
                    @Override
                    public List<Object> getFieldValue(SimpleFilterRow filterRow) {
                        // When base data ids are present their raw values are used directly;
                        // otherwise the default setter resolves the value.
                        List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
                        if (baseDataIds.isEmpty()) {
                            return new DefaultFilterValueSetter().getFieldValue(filterRow);
                        }

                        return filterRow.getBaseDataIds().stream().map(FilterValue::getValue).collect(Collectors.toList());
                    }
                }, true, null);

                // The filter must be built before getQFilter returns a result.
                filterBuilder.buildFilter(false);
                return filterBuilder.getQFilter();
            }
        } catch (KDBizException ex) {
            // Business exceptions pass through unchanged; any other failure becomes a generic
            // "dimension filter misconfigured" error.
            throw ex;
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("指标“维度过滤条件”配置错误。",
                    "FAFIndexBusinessHelper_1",
                    "macc-faf-business",
                    new Object[0]));
        }
    }

    public static QFilter getQFilterByDimension(DynamicObject dimension) {
        return ModelBusinessServiceHelper.getQFilterByDimension(dimension);
    }

    public static Object covertTypeTo(String name, Class<?> primaryKeyType, Object o) {
        // Long keys: a Long is returned as is, anything else is parsed from its string form, so
        // "123" becomes 123L and "abc" raises an error naming the parameter.
        if (primaryKeyType == Long.class) {
            if (o instanceof Long) {
                return o;
            }
            try {
                return Long.parseLong(String.valueOf(o));
            } catch (Exception ex) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString(
                                        "参数“%s”入参类型错误。",
                                        "FAFIndexBusinessHelper_2",
                                        "macc-faf-business",
                                        new Object[0]),
                                name));
            }
        } else if (primaryKeyType == Date.class) {
            // Date keys go through FAFDateRange.toDate on the string form.
            return FAFDateRange.toDate(String.valueOf(o));
        }

        // Every other key type, String included, gets String.valueOf, so null becomes "null".
        return String.valueOf(o);
    }

    public static Class<?> getDimensionPrimaryKeyType(DynamicObject dimension) {
        String dimensiontype = dimension.getString("dimensiontype");
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            // Base data dimensions look up their source entity's primary key: a varchar key means
            // String, any other means Long.
            Object dimensionsource = dimension.getDynamicObject("dimensionsource").getPkValue();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType((String)dimensionsource);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            if (primaryKey instanceof VarcharProp) {
                return String.class;
            }
            return Long.class;
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            // Assistant data is keyed by Long, date dimensions by Date, and all remaining types by
            // String.
            return Long.class;
        } else if (FAFDimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
            return String.class;
        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
            return String.class;
        } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
            return Date.class;
        } else {
            return String.class;
        }
    }

    /**
     * 通过指标编号集合获取编号对应指标Id集合,确保Id的顺序跟编号顺序一致
     */
    public static List<Long> getOrderedIndexIdsByNumbers(List<String> indexNumberList, Long systemId) {
        List<Long> indexIds = new ArrayList<>(16);
        QFilter numberFilter = new QFilter("number", "in", indexNumberList);
        QFilter systemFilter = new QFilter("system", "=", systemId);
        // Collectors.toMap fails if the query returns two rows with the same number within the
        // system.
        Map<String, Long> indexNumberIdsMap = QueryServiceHelper.query("iba_fasindex", "id,number"
                , new QFilter[]{numberFilter, systemFilter}).stream()
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id")));

        // Output follows the input order, so ["B","A"] gives [idB, idA]; a number not found adds
        // null, and a repeated number repeats its id.
        for (String indexNumber : indexNumberList) {
            indexIds.add(indexNumberIdsMap.get(indexNumber));
        }

        return indexIds;
    }

    public static FAFIndex buildFasIndex(ReportQueryParam queryParam) {
        // 自定义参数
        Map<String, Object> customParam = queryParam.getCustomParam();
        // 对比类型
        String comparisontype = (String) customParam.get("comparisontype");
        // The index comes from the pkValue parameter and is computed for the given comparison type
        // before the flags below are applied.
        FAFIndex fasindex = FAFIndexDynamicObject.create(customParam.get("pkValue")).calculateMix(customParam, comparisontype);
        String includeProcess = (String)customParam.get("includeProcess");
        String indexRollUp = (String)customParam.get("indexRollUp");
        // Process inclusion is switched off only for the exact string "false"; any other value
        // keeps the index's own setting.
        if ("false".equals(includeProcess)) {
            fasindex.setIncludeProcess(false);
        }

        // Roll-up is switched on only for the exact string "true".
        if ("true".equals(indexRollUp)) {
            fasindex.setIndexRollUp(true);
        }

        return fasindex;
    }
    public static String processFilterCondition(IndexSourceModel sourceModel, String crConditionJson) {
        // A missing entity number, an empty condition, or the literal text "null" all yield an
        // empty string.
        if (StringUtils.isEmpty(sourceModel.getEntitynumber()) || StringUtils.isEmpty(crConditionJson) || "null".equals(crConditionJson)) {
            return "";
        }
        // 当前单据所有字段
        Set<String> allFields = sourceModel.getAllFields(true);

        CRCondition crCondition = SerializationUtils.fromJsonString(crConditionJson, CRCondition.class);
        FilterCondition filterCondition = crCondition.getFilterCondition();
        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
        for (SimpleFilterRow simpleFilterRow : filterRow) {
            String fieldName = simpleFilterRow.getFieldName();
            // 46 is the character code of '.', so a path such as org.name is checked by its first
            // segment, org.
            int indexOf = fieldName.indexOf(46);
            String field;
            if (indexOf > -1) {
                field = fieldName.substring(0, indexOf);
            } else {
                field = fieldName;
            }
            // Every filtered field must exist on the source model; the first one that is missing
            // stops processing with an exception.
            if (!allFields.contains(field)) {
                throw new KDBizException(String.format("not find model have field : %s.", field));
            }

            // Stored base data ids are cleared, so the returned JSON keeps only field, compare
            // type and values.
            simpleFilterRow.getBaseDataIds().clear();
        }
        return SerializationUtils.toJsonString(crCondition);
    }
}
