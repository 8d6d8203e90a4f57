/*
 * Sets the common contract of index calculations: group fields, names, scale, date handling and
 * roll-up settings. It also derives result column names.
 */
package kd.macc.iba.faf.fas.index;

import java.io.Serializable;

import kd.bos.dataentity.Tuple;
import kd.macc.iba.faf.fas.index.model.FAFDateProcess;

/**
 * 指标计算过程：分组字段、期间处理与结果列
 */
public interface IProcess extends Serializable {

    /**
     * 分组字段
     */
    String[] grouper();

    String getIndexName();

    /**
     * 指标编码（不含前缀）
     */
    String getOriginalIndexNumber();

    /**
     * 结果比例尺
     */
    int getScale();

    FAFDateProcess getDateProcess();

    /**
     * 是否计算上卷指标
     */
    boolean isIndexRollUp();

    /**
     * 上卷的分析期间：字段与取值
     */
    Tuple<String, Integer> getAnalysisPeriodTuple();

    /**
     * 指标在结果集中的列名：取值类型前缀加指标编码
     */
    default String getFieldName(String prefix) {
        // For the last-year base, the column is _lastyear_ followed by the index number.
        return prefix + getOriginalIndexNumber();
    }
}
