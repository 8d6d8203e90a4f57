/*
 * Describes a composite index: its formula, its argument indexes, and the elementary aggregations
 * whose results the flattened formula is evaluated against.
 */
package kd.macc.iba.faf.fas.index;

import java.util.List;

import kd.macc.iba.faf.fas.index.model.FAFIndex;

/**
 * 公式计算：由参与计算的基础指标的聚合结果，按公式算出指标值
 */
public interface IFormulaProcess extends IComparison {

    String getIndexformula();

    List<FAFIndex> getIndexformulaargs();

    /**
     * 参与计算的基础指标
     */
    List<IAggregateProcess> getAllAggregateProcess();

    /**
     * 展开为基础指标的公式（偏移函数换成对应的基础指标编码）
     */
    String getFlatElementaryIndexFormula();
}
