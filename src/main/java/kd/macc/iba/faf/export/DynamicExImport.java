/*
 * Base of the handlers that export and import one entity of an analysis system. Export loads the
 * entity's records that getQFilter selects, in orderBy order, without the excluded properties.
 * Import turns each exported record into a new record: its references named in fillRef (single or
 * multi-select) are pointed at the records imported under that handler's key (found by the old id,
 * else by number), every other value is copied, and the new record is saved. All handlers of one run share dynaMaps: per
 * handler key, the imported (or matched) records by their old id and by number. A handler made
 * with save off creates nothing and only matches the existing records by number.
 */
package kd.macc.iba.faf.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class DynamicExImport implements IDataExImport {

    protected final Map<String, Map<Object, DynamicObject>> dynaMaps;
    private final Object pkvalue;
    private final boolean save;
    private Map<String, DynamicExImport> ref;

    /** A handler used only for its key and entity, as a reference target. */
    public DynamicExImport() {
        this(new LinkedHashMap<>(), null);
    }

    public DynamicExImport(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
        this(maps, pkvalue, true);
    }

    public DynamicExImport(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue, boolean save) {
        this.dynaMaps = maps;
        this.pkvalue = pkvalue;
        this.save = save;
        maps.putIfAbsent(getKey(), new LinkedHashMap<>());
    }

    public Object getPkvalue() {
        return pkvalue;
    }

    public abstract String getEntityName();

    public abstract QFilter getQFilter();

    public String orderBy() {
        return null;
    }

    /** Every property of the entity. */
    protected String getSelect() {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(getEntityName()).getProperties()) {
            names.add(property.getName());
        }
        return String.join(",", names);
    }

    /** getSelect without the excluded properties. */
    public String getSelectProperties() {
        Set<String> excluded = getExcludeProperties();
        List<String> names = new ArrayList<>();
        for (String name : getSelect().split(",")) {
            if (!excluded.contains(name.trim())) {
                names.add(name.trim());
            }
        }
        return String.join(",", names);
    }

    /** Properties neither exported nor imported; the id is never copied. */
    protected void fillExcludeProperties(Set<String> excludeSet) {
        excludeSet.add("id");
    }

    private Set<String> getExcludeProperties() {
        Set<String> excluded = new LinkedHashSet<>();
        fillExcludeProperties(excluded);
        return excluded;
    }

    /** Reference fields (at any level, entries included) that point at records another handler imports. */
    protected void fillRef(Map<String, DynamicExImport> ref) {
    }

    public Map<String, DynamicExImport> getRef() {
        if (ref == null) {
            ref = new LinkedHashMap<>();
            fillRef(ref);
        }
        return ref;
    }

    public String getEntityCaption(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getName();
    }

    // ---------------------------------------------------------------- export

    @Override
    public Object loadData() {
        QFilter filter = getQFilter();
        DynamicObject[] records = BusinessDataServiceHelper.load(getEntityName(), getSelectProperties(),
                filter == null ? null : filter.toArray(), orderBy());
        Set<String> excluded = getExcludeProperties();
        excluded.remove("id");
        for (DynamicObject record : records) {
            for (String name : excluded) {
                record.getValues().remove(name);
            }
        }
        return records;
    }

    // ---------------------------------------------------------------- import

    @Override
    public void parseImport(String dynbase64) {
        DynamicObject[] records = deSerialize(dynbase64);
        for (DynamicObject record : records) {
            DynamicObject importDyn = validDynamic(record);
            if (importDyn == null) {
                continue;
            }
            if (!save) {
                putDynamic(importDyn, findByNumber(importDyn));
                continue;
            }
            DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject(getEntityName());
            copy(importDyn, newDyn, getExcludeProperties());
            newDyn = validDynamic(importDyn, newDyn);
            if (newDyn == null) {
                continue;
            }
            boolean success = false;
            try {
                SaveServiceHelper.save(new DynamicObject[]{newDyn});
                success = true;
            } finally {
                afterExcueteSave(success, newDyn);
            }
            putDynamic(importDyn, newDyn);
        }
    }

    private void copy(DynamicObject from, DynamicObject to, Set<String> excluded) {
        DynamicObjectType toType = to.getDynamicObjectType();
        for (Map.Entry<String, Object> value : from.getValues().entrySet()) {
            String name = value.getKey();
            Object v = value.getValue();
            if (excluded.contains(name)) {
                continue;
            }
            IDataEntityProperty property = toType.getProperty(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject newRow = property instanceof DynamicCollectionProperty
                            ? new DynamicObject(((DynamicCollectionProperty) property).getItemType()) : new DynamicObject();
                    copy(row, newRow, java.util.Collections.singleton("id"));
                    // a multi-select reference: each row holds one referenced record under fbasedataid
                    if (getRef().containsKey(name) && row.get("fbasedataid") instanceof DynamicObject) {
                        newRow.set("fbasedataid", importedOf(getRef().get(name), row.getDynamicObject("fbasedataid")));
                    }
                    rows.add(newRow);
                }
            } else if (v instanceof DynamicObject && getRef().containsKey(name)) {
                to.set(name, importedOf(getRef().get(name), (DynamicObject) v));
            } else {
                to.set(name, v);
            }
        }
    }

    /** The record imported in place of the referenced one, found by its id, else by its number. */
    private DynamicObject importedOf(DynamicExImport target, DynamicObject referenced) {
        Map<Object, DynamicObject> imported = dynaMaps.get(target.getKey());
        DynamicObject found = imported == null ? null : imported.get(referenced.getPkValue());
        if (found == null && imported != null && StringUtils.isNotEmpty(referenced.getString("number"))) {
            found = imported.get(referenced.getString("number"));
        }
        return found;
    }

    private DynamicObject findByNumber(DynamicObject importDyn) {
        String number = importDyn.getString("number");
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(getEntityName(), new QFilter("number", "=", number).toArray(), null, 1);
        if (ids.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s（编号：%2$s）在当前系统中不存在。", "DynamicExImport_0",
                    "macc-faf-business"), getTip(), number));
        }
        return BusinessDataServiceHelper.loadSingle(ids.get(0), getEntityName());
    }

    /**
     * The exported record to import, or null to skip it. When saving, a record whose number is
     * already used in the entity is refused.
     */
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        String number = importDyn.getString("number");
        if (save && StringUtils.isNotEmpty(number)
                && QueryServiceHelper.exists(getEntityName(), new QFilter("number", "=", number).toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s（编号：%2$s）已存在，无法导入。", "DynamicExImport_1",
                    "macc-faf-business"), getTip(), number));
        }
        return importDyn;
    }

    /** The new record to save in place of the exported one, or null to skip it. */
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }

    /** Records a record of the current system, matched rather than imported, by its id and number. */
    protected void putDynamic(DynamicObject dynamic) {
        putDynamic(dynamic, dynamic);
    }

    /** Records the new record under the exported record's id and number. */
    protected void putDynamic(DynamicObject importDyn, DynamicObject newDyn) {
        if (importDyn == null || newDyn == null) {
            return;
        }
        Map<Object, DynamicObject> imported = dynaMaps.computeIfAbsent(getKey(), k -> new LinkedHashMap<>());
        imported.put(importDyn.getPkValue(), newDyn);
        String number = importDyn.getString("number");
        if (StringUtils.isNotEmpty(number)) {
            imported.put(number, newDyn);
        }
    }
}
