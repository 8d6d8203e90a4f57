package kd.macc.iba.faf.fas.index;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;

/**
 * 同环比计算：比较类型、所需的基础取值及联动期间
 */
public interface IComparison extends IProcess {

    /**
     * 计算的根指标
     */
    IComparison getRoot();

    /**
     * 同环比类型编码
     */
    List<String> getComparisonTypeList();

    /**
     * 是否需要计算联动期间
     */
    boolean needPeriod();

    /**
     * 基础取值类型
     */
    Set<FAFComparisonMetaEnum> getBaseComparisonTypeSet();

    /**
     * 联动期间映射：键为基础取值类型编码，值为 {联动期间id -> 所选期间id}
     */
    Map<String, Map<Long, Long>> getLinkMap();

    /**
     * 期间维度的字段名
     */
    String getPeriodFieldName();

    /**
     * 计算参数的键
     */
    String getParamsKey();
}
