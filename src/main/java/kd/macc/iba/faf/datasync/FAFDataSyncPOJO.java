/*
 * Serializable carrier for the settings of one data-sync run: field mappings, filter conditions,
 * default values, the source entity, its flex field sets and per-level measure fields. Most
 * settings are fixed at construction. The relationship transformer is built later from a row meta,
 * and the date conversion pieces are set afterwards, so those getters return null until then. The
 * maps and sets are kept as the references passed in, so later changes made by the caller are
 * visible through the getters.
 */
package kd.macc.iba.faf.datasync;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.macc.iba.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.iba.faf.datasync.transformer.DateConversionTransFormer;
import kd.macc.iba.faf.engine.task.impl.FAFDataSyncTaskBuilder;

public class FAFDataSyncPOJO implements Serializable {

    private static final long serialVersionUID = -6454863009068438183L;

    /** 字段映射关系 */
    private final Map<String, String> fieldMappings;

    /** 过滤条件 */
    private final Map<String, String> conditionMap;

    /** 默认值 */
    private final Map<String, Object> defaultValueMap;

    /** 数据源实体 */
    private final String dataSourceNumber;

    /** 核算维度字段 */
    private final Set<String> flexFields;

    /** 子分录实体标识 */
    private final String entryNumber;

    /** 子分录核算维度字段 */
    private final Set<String> subEntryFlexSet;

    /** 方案ID */
    private long schemeId;

    /** 核算类字段标识  */
    private static final String flexFieldNumber = "assvals";

    /** 关联关系转换器 */
    private AlgoXRelationShipWritePosTransformer transformer;

    /** 日期转换字段 */
    private String dateConversionFiled;

    private DateConversionTransFormer dateTransFormer;

    /** 层级—度量字段关系 */
    private Map<Integer, Set<String>> levelMeasureMap;

    /**
     * 构造函数
     *
     * @param fieldMappings     字段映射关系
     * @param conditionMap      过滤条件
     * @param defaultValueMap   默认值
     * @param dataSourceNumber  外部数据源实体
     * @param flexFields        核算维度字段
     * @param subEntryFlexSet   子分录核算维度字段
     */
    public FAFDataSyncPOJO(Map<String, String> fieldMappings, Map<String, String> conditionMap,
                           Map<String, Object> defaultValueMap, String dataSourceNumber, Set<String> flexFields,
                           String entryNumber, Set<String> subEntryFlexSet, long schemeId,
                           Map<Integer, Set<String>> levelMeasureMap) {
        this.fieldMappings = fieldMappings;
        this.conditionMap = conditionMap;
        this.defaultValueMap = defaultValueMap;
        this.dataSourceNumber = dataSourceNumber;
        this.flexFields = flexFields;
        this.entryNumber = entryNumber;
        this.subEntryFlexSet = subEntryFlexSet;
        this.schemeId = schemeId;
        // A null map is replaced with an empty one, so getLevelMeasureMap does not hand null to
        // callers.
        this.levelMeasureMap = levelMeasureMap == null ? new HashMap<>(3) : levelMeasureMap;
    }

    /**
     * 获取字段映射关系
     */
    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    /**
     * 获取过滤条件
     */
    public Map<String, String> getConditionMap() {
        return conditionMap;
    }

    /**
     * 获取默认值
     */
    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    /**
     * 获取外部数据源实体
     */
    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    /**
     * 获取核算维度字段
     */
    public Set<String> getFlexFields() {
        return flexFields;
    }

    /**
     * 获取子分录实体标识
     */
    public String getEntryNumber() {
        return entryNumber;
    }

    /**
     * 获取子分录核算维度字段
     */
    public Set<String> getSubEntryFlexSet() {
        return subEntryFlexSet;
    }

    /**
     * 获取核算类字段标识
     */
    public String getFlexFieldNumber() {
        // Returns the class-wide constant "assvals" whatever the instance, so every instance
        // reports the same flex field name.
        return FAFDataSyncPOJO.flexFieldNumber;
    }

    /**
     * Must run before getTransformer is used. It loads the scheme's mapping relationship through
     * FAFDataSyncTaskBuilder using schemeId, binds it to the given row meta, and replaces any
     * transformer built earlier.
     */
    public void buildTransformer(RowMeta rowMeta) {
        this.transformer = AlgoXRelationShipWritePosTransformer.buildTransformer(
                FAFDataSyncTaskBuilder.buildMappingRelationShip(schemeId), rowMeta);
    }

    public AlgoXRelationShipWritePosTransformer getTransformer() {
        return transformer;
    }

    public String getDateConversionFiled() {
        return dateConversionFiled;
    }

    public void setDateConversionFiled(String dateConversionFiled) {
        this.dateConversionFiled = dateConversionFiled;
    }

    public DateConversionTransFormer getDateTransFormer() {
        return dateTransFormer;
    }

    public void setDateTransFormer(DateConversionTransFormer dateTransFormer) {
        this.dateTransFormer = dateTransFormer;
    }

    public Map<Integer, Set<String>> getLevelMeasureMap() {
        return levelMeasureMap;
    }

    /**
     * True only when more than one level holds measure fields; a single level or an empty map
     * counts as single-level. For example, levels {1, 2} give true and {1} gives false.
     */
    public boolean isMultiLevelMeasure() {
        return levelMeasureMap != null && levelMeasureMap.size() > 1;
    }
}
