/*
 * Matches fields and measures for data sources without an entity by using the sync model's import
 * configuration. matchFields prefers the import-dimension mapping for a given dimension and falls
 * back to the import system's dimension mapping table, filtered by system and import model.
 * Measure links are grouped by their "measure" value, and each group becomes one combo item whose
 * value and caption are comma-joined member numbers and names.
 */
package kd.macc.iba.faf.datasync.exec.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.datasource.dynamic.DataSource;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.iba.faf.enums.DataSourceTypeEnum;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;

/**
 * 非实体数据源
 * @param <T> 数据源
 */
public abstract class NoEntitySyncSchema<T extends DataSource> extends DataSyncSchema<T> {
    private static final long serialVersionUID = -4041960663665287247L;

    public NoEntitySyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    @Override
    public Map<String, String> matchFields(Object dimensionPkvalue) {

        // A null key returns the mapped fields of every dimension of the import model.
        if (dimensionPkvalue == null) {
            return matchFieldsBySystem(null);
        }
        DataSourceTypeEnum typeEnum = getDataSource().getType();
        // The key is cast to Long, so a key of any other type throws ClassCastException.
        Map<String, String> importDimension = getSyncModel().getMatchImportDimension(typeEnum, (Long) dimensionPkvalue);
        // An empty import mapping falls back to the system table, filtered to this dimension.
        if (importDimension.isEmpty()) {
            return matchFieldsBySystem(dimensionPkvalue);
        }
        return importDimension;
    }

    private Map<String, String> matchFieldsBySystem(Object dimensionPkvalue) {
        Map<String, Object> importInfo = getSyncModel().getImportInfo();
        Object importSystemId = importInfo.get("importSystemId");
        QFilter qfilter = new QFilter("analysis_system", "in", getSyncModel().getSystemId());
        ImportSystemSourceTypeEnum importSystemSource = getSyncModel().getImportSystemSource();
        // Without an import system source type, an empty map is returned without querying.
        if (importSystemSource == null) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(importSystemSource.getDimmappingTable(), importSystemSource.getSelectFields(), qfilter.toArray());
        // Only rows whose immodel equals the model's importSystemId are kept.
        List<DynamicObject> collect = collection.stream().filter(dynamicObject -> Objects.equals(importSystemId, dynamicObject.getLong("immodel"))).collect(Collectors.toList());
        Map<String, String> map = new HashMap<>();
        for (DynamicObject dynamicObject : collect) {
            long dimension = dynamicObject.getLong("dimension");
            // When a dimension key is given, rows belonging to other dimensions are skipped.
            if (dimensionPkvalue != null && !Objects.equals(dimensionPkvalue, dimension)) {
                continue;
            }
            // When rows repeat an imdimnumber, the last row's name wins.
            map.put(dynamicObject.getString("imdimnumber"), dynamicObject.getString("imdimname"));
        }
        // Drops the entry produced by rows that have no imdimnumber.
        map.remove(null);
        return map;
    }

    @Override
    public List<ComboItem> matchMeasureFields() {
        List<DynamicObject> measureLinkList = getSyncModel().getImportMeasureLinkList();
        Map<Object, List<DynamicObject>> collect = measureLinkList.stream()
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.get("measure")));
        return collect.values().stream().map(this::buildComboItems).collect(Collectors.toList());
    }

    @Override
    public Object matchMeasureField(Object measurePkvalue) {
        List<DynamicObject> measureLinkList = getSyncModel().getImportMeasureLinkList();
        Map<Object, List<DynamicObject>> collect = measureLinkList.stream()
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.get("measure")));
        // The key must equal the stored "measure" value; when nothing matches, null is returned.
        List<DynamicObject> dynamicObjects = collect.get(measurePkvalue);
        if (dynamicObjects != null) {
            ComboItem comboItem = buildComboItems(dynamicObjects);
            return comboItem.getValue();
        }
        return null;
    }

    private ComboItem buildComboItems(List<DynamicObject> dynamicObjects) {
        // For example, link rows numbered "A1" and "A2" and named "X" and "Y" give the value
        // "A1,A2" and the caption "X,Y".
        String number = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("entrymembernumber"))
                .collect(Collectors.joining(","));
        String name = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("entrymembername"))
                .collect(Collectors.joining(","));
        return new ComboItem(new LocaleString(name), number);
    }
    
}
