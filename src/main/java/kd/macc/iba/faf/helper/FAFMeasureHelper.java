/*
 * Reads how an analysis system's measures link to the system they come from (consolidation or
 * budget): one row per source dimension of each measure's mapping, in the source's measure mapping
 * table and fields (ImportSystemSourceTypeEnum).
 */
package kd.macc.iba.faf.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;

public class FAFMeasureHelper {

    /**
     * Filters on analysis_system, so it returns the mappings of every measure in the system, read
     * through the source type's measure mapping table and fields.
     */
    public static DynamicObjectCollection queryMeasureMappingByAnaSystem(Object systemPk, ImportSystemSourceTypeEnum sourceType) {
        return QueryServiceHelper.query(sourceType.getMeasureMappingTable(), sourceType.getMeasureMappingSelectFields(),
                new QFilter("analysis_system", "=", systemPk).toArray());
    }

    /**
     * Same table and fields, matched on measure ids with "in" instead of on the system.
     */
    public static DynamicObjectCollection queryMeasureMappingByMeasureIds(List<Object> measureIds, ImportSystemSourceTypeEnum sourceType) {
        return QueryServiceHelper.query(sourceType.getMeasureMappingTable(), sourceType.getMeasureMappingSelectFields(),
                new QFilter("measure", "in", measureIds).toArray());
    }

    /**
     * 分析体系中按编码的度量精度（iba_measure.precision）；没有设置精度的度量不在结果中
     */
    public static Map<String, Integer> getMeasureScaleMap(long systemPk, List<String> measureNumbers) {
        // Sized for the codes asked for, since each code gets at most one entry.
        Map<String, Integer> scaleMap = new HashMap<>(measureNumbers.size());
        // Limited to the given system, so the same code used in another system is not picked up.
        DynamicObjectCollection measures = QueryServiceHelper.query("iba_measure", "number,precision",
                new QFilter("system", "=", systemPk).and("number", "in", measureNumbers).toArray());
        for (DynamicObject measure : measures) {
            // A measure with no precision gets no key, so callers see no entry rather than a
            // default scale.
            if (measure.get("precision") != null) {
                // If one code comes back twice, the first row read wins.
                scaleMap.putIfAbsent(measure.getString("number"), measure.getInt("precision"));
            }
        }
        return scaleMap;
    }
}
