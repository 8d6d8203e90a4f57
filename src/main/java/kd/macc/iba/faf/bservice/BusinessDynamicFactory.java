/*
 * Builds this service's wrapper objects from a record or its key. An index is loaded first, and
 * then its category picks the composite or the plain kind. A basic index's source model is chosen
 * by its modeltype code and made from the matching reference id, while data sync models and
 * dimensions go straight to their own factories. Every method is static and keeps no state.
 */
package kd.macc.iba.faf.bservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.iba.faf.bservice.index.CIndex;
import kd.macc.iba.faf.bservice.index.EIndex;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.fas.enums.FAFIndexCategoryEnum;

/**
 * 业务对象工厂
 */
public class BusinessDynamicFactory {

    /**
     * 指标：复合指标为 CIndex，其余为 EIndex
     *
     * @param index 指标或指标主键
     */
    public static Index createIndex(Object index) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(index, EIndex.entityName);
        // Only the composite category yields CIndex; any other value, blank included, yields
        // EIndex.
        if (FAFIndexCategoryEnum.COMPOSITE.eq(dynamic.getString("category"))) {
            return CIndex.create(dynamic);
        }
        return EIndex.create(dynamic);
    }

    /**
     * 基础指标的取数模型：modeltype 为 "1" 时取 getvaluemodel（取值模型），否则取 model（分析模型），
     * 与 IndexSourceModel.getModelType 的编码一致
     *
     * @param index 基础指标
     */
    public static IndexSourceModel createIndexSourceModelByIndex(DynamicObject index) {
        // A null or any code other than "1" takes the analysis-model path.
        if ("1".equals(index.getString("modeltype"))) {
            return GetValueModelBusinessDynamic.create(index.get("getvaluemodel_id"));
        }
        return ModelBusinessDynamic.create(index.get("model_id"));
    }

    public static DataSyncModel createDataSyncModel(Object model) {
        return BusinessDynamicObjectFactory.createDataSyncModel(model);
    }

    public static Dimension createDimension(Object dimension) {
        return Dimension.create(dimension);
    }
}
