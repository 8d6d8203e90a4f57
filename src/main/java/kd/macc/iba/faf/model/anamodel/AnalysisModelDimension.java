/*
 * Gives an analysis model's dimensions keyed by number, in the order of the model's
 * dimension_entry rows. The model record is either passed in or loaded from the cache by id, and
 * each row's dimension is then loaded from the cache as well.
 */
package kd.macc.iba.faf.model.anamodel;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * 分析模型的维度（模型的维度分录 dimension_entry）
 */
public class AnalysisModelDimension {

    private final DynamicObject analysisModel;

    public AnalysisModelDimension(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    public AnalysisModelDimension(Long modelId) {
        this(BusinessDataServiceHelper.loadSingleFromCache(modelId, "iba_analysismodel"));
    }

    /**
     * 维度编码 -> 维度，按分录顺序
     */
    public LinkedHashMap<String, Dimension> getDimensionMap() {
        LinkedHashMap<String, Dimension> map = new LinkedHashMap<>();
        for (DynamicObject entry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            // A row whose dimension does not load is skipped. Two rows with the same dimension
            // number keep one map entry, holding the later dimension at the earlier position.
            DynamicObject dimensionDy = BusinessDataServiceHelper.loadSingleFromCache(entry.get("dimension_id"), "iba_dimension");
            if (dimensionDy != null) {
                Dimension dimension = new Dimension(dimensionDy);
                map.put(dimension.getNumber(), dimension);
            }
        }
        return map;
    }
}
