/*
 * Replaces an analysis-period filter with one listing every month-level analysis period that rolls
 * up into the selected period. getRollUpPeriod walks the filters and passes the value of the one
 * whose property equals analysisPeriodName to transformAnalysisPeriod; all other filters are kept
 * unchanged. transformAnalysisPeriod reads the selected period's year, quarter, month and level,
 * builds a condition from the scene type and level, and queries the matching periods sorted by
 * number.
 */
package kd.macc.iba.faf.fas;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 将分析期间作为过滤条件，转换为具体的月度年度
 *
 * @Description 将分析期间作为过滤条件，转换为具体的月度年度
 */
public class FafIndexRollupPeriodHelper {

    /**
     * 将分析期间过滤条件转换为对应期间范围的过滤条件
     * @return List
     */
    public static List<QFilter> getRollUpPeriod(List<QFilter> thisFilters, String sceneType, String analysisPeriodName) {
        List<QFilter> returnFilters = new ArrayList<>();
        // A null or empty input yields an empty list.
        if (CollectionUtils.isNotEmpty(thisFilters)) {
            for (QFilter filter : thisFilters) {
                Object value = filter.getValue();
                Object property = filter.getProperty();
                // 判断是否是分析期间表
                if (property.equals(analysisPeriodName)) {
                    // 查询对应的分析期间
                    DynamicObjectCollection collection = transformAnalysisPeriod(sceneType, value);
                    List<Long> idList = collection.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                    // The original value is replaced, not extended, so the ids come entirely from
                    // the rollup query. An empty result gives an "in" over an empty list.
                    returnFilters.add(new QFilter(analysisPeriodName, "in", idList));
                } else {
                    returnFilters.add(filter);
                }
            }
        }
        return returnFilters;
    }

    /**
     * 根据所选分析期间的年，季度，月，等级，进行过滤
     * @param sceneType 场景类型 季度分析与年度分析
     * @param value 过滤值 为iba_analysisperiod表的id
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection transformAnalysisPeriod(String sceneType, Object value){
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("iba_analysisperiod",
                "year,yquarter,ymonth,level",
                new QFilter[]{new QFilter("id","in",value)});
        // Only the first loaded record drives the range, so when the value holds several ids, one
        // of them decides the result.
        DynamicObject paAnalysisPeriod = dynamicObjects[0];
        Integer year = paAnalysisPeriod.getInt("year");
        Integer yquarter = paAnalysisPeriod.getInt("yquarter");
        Integer ymonth = paAnalysisPeriod.getInt("ymonth");
        Integer level = paAnalysisPeriod.getInt("level");

        // Whatever the scene, every result must have a nonzero ymonth and an isadjust other than
        // "1".
        QFilter qFilter = new QFilter("ymonth", "!=", 0);
        qFilter.and("isadjust", "!=", "1");
        // 季度分析的处理方式同所选等级相关
        if ("quarterly_analysis".equals(sceneType)) {
            // Level 4 keeps months of the same quarter up to the selected month, so yquarter 2
            // with ymonth 5 keeps ymonth ≤ 5 within quarter 2. Level 3 keeps every month of that
            // quarter, and any other level throws.
            qFilter.and(new QFilter("year", "=", year));
            if (4 == level) {
                qFilter.and(new QFilter("yquarter", "=", yquarter));
                qFilter.and(new QFilter("ymonth", "<=", ymonth));
            }
            else if (3 == level) {
                qFilter.and(new QFilter("yquarter", "=", yquarter));
            } else {
                throw new KDBizException(new ErrorCode("invalid params",
                        ResManager.loadKDString("仅支持月度、季度分析期间。",
                                "FafIndexRollupPeriodHelper_1", "macc-faf-business", new Object[0])));
            }
        }
        // 年度分析的处理方式同所选等级相关
        else if ("annual_analysis".equals(sceneType)) {
            // The same pattern applies by year: level 4 keeps months of that year up to the
            // selected month, level 1 keeps the whole year, and other levels throw.
            if (4 == level) {
                qFilter.and(new QFilter("year", "=", year));
                qFilter.and(new QFilter("ymonth", "<=", ymonth));
            }
            else if (1 == level) {
                qFilter.and(new QFilter("year", "=", year));
            } else {
                throw new KDBizException(new ErrorCode("invalid params",
                        ResManager.loadKDString("仅支持月度、年度分析期间。",
                                "FafIndexRollupPeriodHelper_2", "macc-faf-business", new Object[0])));
            }
        } else {
            // Scene types other than quarterly_analysis and annual_analysis are rejected here,
            // before any query runs.
            throw new KDBizException(new ErrorCode("invalid params",
                    ResManager.loadKDString("指标口径不支持月份。",
                            "FafIndexRollupPeriodHelper_3", "macc-faf-business", new Object[0])));
        }
        // Results come back ordered by ascending number and carry only id, name and number.
        DynamicObjectCollection query = QueryServiceHelper.query("iba_analysisperiod",
                "id,name,number",
                qFilter.toArray(), "number asc");
        return query;
    }
}
