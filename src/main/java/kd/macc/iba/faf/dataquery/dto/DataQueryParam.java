/*
 * Holds the inputs of a data query against an analysis model and, through validate, checks them
 * and loads the objects the query needs. Callers set the model ID, index ID, top, dimension
 * filters and the number strings, then call validate. A null result means success, and a non-null
 * DataQueryResult carries the failure message. The index, model, dimension and measure objects
 * have no setters and are filled only by validate. After a successful run, dimFilters holds
 * dimension PK values instead of the raw values the caller supplied.
 */
package kd.macc.iba.faf.dataquery.dto;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.dataquery.ModelTableHelper;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.iba.faf.model.anamodel.AnalysisModelMeasure;
import kd.macc.iba.model.anasystem.Dimension;

public class DataQueryParam {

    private static final Log logger = LogFactory.getLog(DataQueryParam.class);

    /**
     * 指标ID
     */
    private Long fasIndexId;
    /**
     * 模型ID
     */
    private Long modelId;
    /**
     * 查询前top行
     */
    private int top;
    /**
     * 以维度编码为KEY的维度过滤值，值为空的KEY不参与过滤
     */
    private Map<String, Object[]> dimFilters;
    /**
     * 排除的维度编码集合字符串
     */
    private String excludeDimNums;
    /**
     * 指标编码集合字符串
     */
    private String measureNumbers;


    // 源数据
    private FAFIndexDynamicObject fafIndex;
    /**
     * Like fafIndex, these three are set only inside validate, so they stay null until it has run
     * far enough to assign them.
     */
    private ModelBusinessDynamic modelBusinessDynamic;
    private AnalysisModelDimension analysisModelDimension;
    private AnalysisModelMeasure analysisModelMeasure;

    /**
     * Returns null when every check passes and DataQueryResult.fail otherwise. On success it also
     * replaces dimFilters with the converted map, so later reads see PK values rather than the
     * caller's input.
     */
    public DataQueryResult validate() {
        // Zero is treated as missing, the same as null.
        if (modelId == null || modelId == 0) {
            return DataQueryResult.fail(ResManager.loadKDString("分析模型ID不能为空。", "DataQueryParam_4", "macc-faf-business"));
        }
        if (fasIndexId == null || fasIndexId == 0) {
            return DataQueryResult.fail(ResManager.loadKDString("指标ID不能为空。", "DataQueryParam_5", "macc-faf-business"));
        }

        // Only an upper bound is checked: 100000 passes and 100001 fails, while zero or negative
        // values are not rejected here.
        if (top > 100000) {
            return DataQueryResult.fail(ResManager.loadKDString("top参数错误。", "DataQueryParam_1", "macc-faf-business"));
        }

        // The index and model are loaded before the table check, so if that check fails these two
        // fields are already set while the dimension and measure objects stay null.
        this.fafIndex = FAFIndexDynamicObject.create(fasIndexId);
        this.modelBusinessDynamic = ModelBusinessDynamic.create(modelId);
        if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
            return DataQueryResult.fail(ResManager.loadKDString("分析模型未创建数据表。", "DataQueryParam_0", "macc-faf-business"));
        }
        this.analysisModelDimension = new AnalysisModelDimension(modelId);
        this.analysisModelMeasure = new AnalysisModelMeasure(modelId);

        // 处理维度过滤参数
        if (dimFilters == null || dimFilters.isEmpty()) {
            // With no filters there is nothing to convert, so validation succeeds and dimFilters
            // is left as given, null or empty.
            return null;
        }
        Map<String, Object[]> dimFilterMap = Maps.newHashMapWithExpectedSize(dimFilters.size());

        Map<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
        try {
            for (Map.Entry<String, Object[]> entry : dimFilters.entrySet()) {
                Dimension dimension = dimensionMap.get(entry.getKey());
                // An unknown dimension number aborts the whole parse. The KDBizException is caught
                // below, its message becomes the failure result, and dimFilters keeps its original
                // content.
                if (dimension == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("维度编号“%1$s”不存在。", "DataQueryParam_2", "macc-faf-business"), entry.getKey()));
                }
                Object[] dimValues = entry.getValue();
                // A null value array drops the key from the converted map, so that dimension is
                // not filtered. An empty array is kept as an empty array.
                if (dimValues == null) {
                    continue;
                }
                // Values go into a new array so the caller's arrays are not overwritten. For
                // example, a two-element input becomes the two results of parseDimPKValue in the
                // same order.
                Object[] dimValuesCopy = new Object[dimValues.length];
                // 维度值转PK值
                for (int i = 0; i < dimValues.length; i++) {
                    dimValuesCopy[i] = dimension.parseDimPKValue(dimValues[i]);
                }
                dimFilterMap.put(entry.getKey(), dimValuesCopy);
            }
            // Assigned only after every entry has converted, so any failure leaves the caller's
            // original map in place.
            this.dimFilters = dimFilterMap;
        } catch (KDBizException e) {
            logger.error("解析维度过滤条件异常", e);
            return DataQueryResult.fail(e.getMessage());
        } catch (Exception e) {
            logger.error("解析维度过滤条件异常", e);
            return DataQueryResult.fail(ResManager.loadKDString("维度过滤条件错误。", "DataQueryParam_3", "macc-faf-business"));
        }
        return null;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public Map<String, Object[]> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Object[]> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public String getExcludeDimNums() {
        return excludeDimNums;
    }

    public void setExcludeDimNums(String excludeDimNums) {
        this.excludeDimNums = excludeDimNums;
    }

    public String getMeasureNumbers() {
        return measureNumbers;
    }

    public void setMeasureNumbers(String measureNumbers) {
        this.measureNumbers = measureNumbers;
    }

    public FAFIndexDynamicObject getFafIndex() {
        return fafIndex;
    }

    public ModelBusinessDynamic getModelBusinessDynamic() {
        return modelBusinessDynamic;
    }

    public AnalysisModelDimension getAnalysisModelDimension() {
        return analysisModelDimension;
    }

    public AnalysisModelMeasure getAnalysisModelMeasure() {
        return analysisModelMeasure;
    }
}
