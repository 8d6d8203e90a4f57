/*
 * Answers whether a model's data table exists by delegating to the model object's own check.
 */
package kd.macc.iba.faf.dataquery;

import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

/**
 * 分析模型数据表的查询帮助
 */
public class ModelTableHelper {

    /**
     * 分析模型是否已创建数据表（汇总表的元数据已存在）
     */
    public static boolean isTableCreated(ModelBusinessDynamic modelBusinessDynamic) {
        return modelBusinessDynamic.exsitTable();
    }
}
