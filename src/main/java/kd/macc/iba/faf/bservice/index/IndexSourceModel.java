/*
 * Describes the data source behind an index: its model type, entity, dimensions, measures, and org
 * and period fields. Most defaults throw KDBizException, so an implementation must override
 * getEntitynumber, getDimensions, getMeasures, getOrgField and getPeriodField before the helpers
 * here can work. getAllFields, the pk-id sets and getDimensionQFilter are all built on those
 * methods.
 */
package kd.macc.iba.faf.bservice.index;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;

public interface IndexSourceModel {
    // model类型
    String getModelType();

    /**
     * Casts getPkValue to Long, so an override returning a non-Long pk fails here with
     * ClassCastException; the default gives 0L.
     */
    default Long getID() {
        return (Long) getPkValue();
    }

    default Object getPkValue() {
        return 0L;
    }

    default String getEntitynumber() {
        throw new KDBizException("not Override getEntitynumber.");
    }

    // 索引数据存放的表是否存在
    default boolean exsitTable() {
        // False unless overridden, which makes EIndex.isEnable false for such models.
        return false;
    }

    default Set<Object> getDimensionPkIds() {
        return getDimensions().stream().map(BusinessDynamic::getPkValue).collect(Collectors.toSet());
    }

    default Set<Object> getMeasurePkIds() {
        return getMeasures().stream().map(BusinessDynamic::getPkValue).collect(Collectors.toSet());
    }

    default List<Dimension> getDimensions() {
        throw new KDBizException("not Override getDimensions.");
    }

    default List<Measure> getMeasures() {
        throw new KDBizException("not Override getMeasures.");
    }

    /**
     * Builds an ordered set of dimension numbers followed by measure numbers, adding calculated
     * measures only when containCalcMeasure is true; e.g. dims [org, period] and measures [amt,
     * rate(calc)] with false give {org, period, amt}. A repeated number keeps its first position.
     */
    default Set<String> getAllFields(boolean containCalcMeasure) {
        List<Dimension> dimensions = getDimensions();
        Set<String> set = new LinkedHashSet<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            set.add(dimension.getNumber());
        }

        List<Measure> measures = getMeasures();
        for (Measure measure : measures) {
            if (!measure.isCalc()) {
                set.add(measure.getNumber());
            } else if (containCalcMeasure) {
                set.add(measure.getNumber());
            }
        }

        return set;
    }

    default Dimension getOrgField() {
        throw new KDBizException("not Override getOrgField.");
    }

    default Dimension getPeriodField() {
        throw new KDBizException("not Override getPeriodField.");
    }

    default QFilter getDimensionQFilter(String fieldKey) {
        String key = fieldKey;
        // Strips the last dotted segment before matching, so org.number looks up org and a.b.c
        // looks up a.b.
        if (fieldKey.contains(".")) {
            key = fieldKey.substring(0, fieldKey.lastIndexOf('.'));
        }

        List<Dimension> dimensions = getDimensions();
        for (Dimension dimension : dimensions) {
            if (Objects.equals(dimension.getNumber(), key)) {
                return dimension.getOriginQFilter(true);
            }
        }

        // When no dimension has that number, the result is null rather than an exception.
        return null;
    }

}
