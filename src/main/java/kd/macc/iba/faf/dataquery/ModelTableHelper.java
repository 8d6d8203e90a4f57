/*
 * Table checks of analysis models for the data queries.
 */
package kd.macc.iba.faf.dataquery;

import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

public class ModelTableHelper {

    private ModelTableHelper() {
    }

    /**
     * 分析模型的汇总表是否已创建
     */
    public static boolean isTableCreated(ModelBusinessDynamic model) {
        return model != null && model.exsitTable();
    }
}
