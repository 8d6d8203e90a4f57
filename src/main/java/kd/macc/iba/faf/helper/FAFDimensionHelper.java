/*
 * Reads how an analysis system's dimensions link to the dimensions of the system they come from
 * (consolidation or budget), in the source's mapping table and fields (ImportSystemSourceTypeEnum).
 */
package kd.macc.iba.faf.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;

public class FAFDimensionHelper {

    /**
     * Mapping rows of one analysis system, read from the table and with the fields that sourceType
     * names, so consolidation and budget mappings are read the same way.
     */
    public static DynamicObjectCollection queryDimensionMappingByAnaSystem(Object systemPk, ImportSystemSourceTypeEnum sourceType) {
        return QueryServiceHelper.query(sourceType.getDimmappingTable(), sourceType.getSelectFields(),
                new QFilter("analysis_system", "=", systemPk).toArray());
    }

    /**
     * Same table and fields, but matched on the given analysis dimension ids through an "in"
     * condition rather than on the system.
     */
    public static DynamicObjectCollection queryDimensionMappingByDimensionIds(List<Object> dimensionIds, ImportSystemSourceTypeEnum sourceType) {
        return QueryServiceHelper.query(sourceType.getDimmappingTable(), sourceType.getSelectFields(),
                new QFilter("dimension", "in", dimensionIds).toArray());
    }

    /**
     * 枚举维度的下拉项：枚举分录（entryentityenums）的值与标题，按分录顺序
     */
    public static List<ValueMapItem> getValueMapItems(DynamicObject dimension) {
        List<ValueMapItem> items = new ArrayList<>();
        // Items follow the order of the enum entries, so the dropdown lists them as they were
        // entered.
        for (DynamicObject entry : dimension.getDynamicObjectCollection("entryentityenums")) {
            // Each entry's value and title go into the item, with the title wrapped as a
            // LocaleString; the first argument is left empty.
            items.add(new ValueMapItem("", entry.getString("value"), new LocaleString(entry.getString("title"))));
        }
        return items;
    }
}
