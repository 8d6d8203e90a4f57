/*
 * Describes one elementary index calculation: how to aggregate and on which field, the model data
 * inputs for the current and each linked period, the row functions that filter and evaluate
 * formulas, and the shared calculation parameters. Because it extends IComparison, the same object
 * also supplies the comparison types and link maps.
 */
package kd.macc.iba.faf.fas.index;

import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.macc.iba.faf.bservice.BusinessCRFormula;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.fas.index.func.FormulaFilterFunction;
import kd.macc.iba.faf.fas.index.func.FormulaToValueMapFunction;

/**
 * 聚合计算：从模型数据取数、过滤后按分组聚合
 */
public interface IAggregateProcess extends IComparison {

    /**
     * 取值方式（FAFIndexAggregateEnum）
     */
    String getAggregate();

    /**
     * 聚合对象：A 度量，B 公式
     */
    String getAggregateobject();

    BusinessCRFormula getCrFormula();

    /**
     * 聚合的字段
     */
    String getAggKey();

    String getAggmeasure();

    /**
     * 计数时去重的维度
     */
    String[] getAggdimension();

    /**
     * 本期数据的输入
     */
    OrmInput getOrmInput();

    /**
     * 联动期间数据的输入，无联动期间时为 null
     */
    OrmInput getOffsetOrmInput(String code);

    FormulaFilterFunction getFormaluFilterFunc(RowMeta rowMeta);

    FormulaToValueMapFunction getFormulaToValueMapFunction(RowMeta rowMeta);

    /**
     * 参与计算的字段
     */
    String[] getcalcFieldArray();

    IndexCalcParam getIndexCalcParam();
}
