/*
 * Reads how an analysis system's measures link to the system they come from (consolidation or
 * budget): one row per source dimension of each measure's mapping, in the source's measure mapping
 * table and fields (ImportSystemSourceTypeEnum).
 */
package kd.macc.iba.faf.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;

public class FAFMeasureHelper {

    public static DynamicObjectCollection queryMeasureMappingByAnaSystem(Object systemPk, ImportSystemSourceTypeEnum sourceType) {
        return QueryServiceHelper.query(sourceType.getMeasureMappingTable(), sourceType.getMeasureMappingSelectFields(),
                new QFilter("analysis_system", "=", systemPk).toArray());
    }

    public static DynamicObjectCollection queryMeasureMappingByMeasureIds(List<Object> measureIds, ImportSystemSourceTypeEnum sourceType) {
        return QueryServiceHelper.query(sourceType.getMeasureMappingTable(), sourceType.getMeasureMappingSelectFields(),
                new QFilter("measure", "in", measureIds).toArray());
    }
}
