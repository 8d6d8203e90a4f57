/*
 * Lists an analysis model's ordinary measures, those whose isCalc is false, from the measures
 * ModelBusinessDynamic builds once in the constructor.
 */
package kd.macc.iba.faf.model.anamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

/**
 * 分析模型的度量（模型的度量分录 measure_entry）；普通度量为非计算度量
 */
public class AnalysisModelMeasure {

    private final List<Measure> measures;

    public AnalysisModelMeasure(Long modelId) {
        this.measures = ModelBusinessDynamic.create(modelId).getMeasures();
    }

    /**
     * 普通度量，按分录顺序；每次返回新的列表
     */
    public List<Measure> getOrdMeasureList() {
        return measures.stream().filter(measure -> !measure.isCalc()).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Numbers of the same ordinary measures, in the same order.
     */
    public List<String> getOrdMeasureNumberList() {
        return getOrdMeasureList().stream().map(Measure::getNumber).collect(Collectors.toList());
    }
}
