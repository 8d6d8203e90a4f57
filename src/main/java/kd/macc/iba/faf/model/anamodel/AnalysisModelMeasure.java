/*
 * The measures of an analysis model (its measure entry measure_entry), in entry order; the ordinary ones
 * are those not calculated from other measures.
 */
package kd.macc.iba.faf.model.anamodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.enums.MeasureTypeEnum;

public class AnalysisModelMeasure {

    private final List<Measure> measures = new ArrayList<>(8);

    public AnalysisModelMeasure(Long modelId) {
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "iba_analysismodel");
        for (DynamicObject entry : analysisModel.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measureDy = BusinessDataServiceHelper.loadSingleFromCache(entry.get("measure_id"), "iba_measure");
            if (measureDy != null) {
                measures.add(new Measure(measureDy));
            }
        }
    }

    /**
     * 普通度量（非计算度量），每次返回新列表
     */
    public List<Measure> getOrdMeasureList() {
        List<Measure> ordMeasures = new ArrayList<>(measures.size());
        for (Measure measure : measures) {
            if (!String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measure.getMeasureType())) {
                ordMeasures.add(measure);
            }
        }
        return ordMeasures;
    }
}
