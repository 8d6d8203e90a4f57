/*
 * Designs the metadata of one model data table: its entity (system fields and the model's
 * columns), its list (container, columns, filters, toolbar) and its plug-ins, then saves them all
 * at once through MetadataDao, which creates the table or adds its new columns. Indexes asked for
 * with createIndex are created on the table after the save. Nothing reaches the store before save;
 * every other call only changes the design.
 */
package kd.macc.iba.faf.designer.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.macc.iba.faf.designer.enums.DataBaseType;
import kd.macc.iba.faf.designer.enums.OperationLang;

public class MetaDesigner {

    private static final String MAIN_LIST = "gridview";

    private final String number;
    private final LocaleString name;
    private Boolean summingMerge = Boolean.FALSE;
    private final List<Field<?>> sysFields = new ArrayList<>();
    private final List<Field<?>> columnFields = new ArrayList<>();
    private final Map<String, List<String>> indexes = new LinkedHashMap<>();
    private final Map<String, Object> customProperties = new LinkedHashMap<>();
    private final List<Plugin> formPlugins = new ArrayList<>();
    private final List<Plugin> listPlugins = new ArrayList<>();
    private final Map<String, Plugin> operationPlugins = new LinkedHashMap<>();
    private final Map<String, Plugin> importParameters = new LinkedHashMap<>();
    private final Map<String, ControlAp<?>> listItems = new LinkedHashMap<>();
    private final Map<String, List<ListColumnAp>> listColumns = new LinkedHashMap<>();
    private final List<Map<String, Object>> filters = new ArrayList<>();
    private final Set<String> schemeFilters = new LinkedHashSet<>();
    private final Set<String> fastSearchFields = new LinkedHashSet<>();
    private final List<BarItemAp> barItems = new ArrayList<>();
    private LocaleString listCaption;
    /**
     * Set when a save leaves work for later; the stand-in store changes a table at once, so a save
     * here never does.
     */
    private boolean lazyTask;

    /** The database type given here is the one save is later called with. */
    public MetaDesigner(DataBaseType dataBaseType, String number, LocaleString name) {
        this.number = number;
        this.name = name;
    }

    public void setSummingMerge(Boolean summingMerge) {
        this.summingMerge = summingMerge;
    }

    public String getDisplayName() {
        return name == null ? number : name.getLocaleValue();
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public boolean isLazyTask() {
        return lazyTask;
    }

    // ---------------------------------------------------------------- entity

    public void addSysField(Field<?> field) {
        sysFields.add(field);
    }

    /**
     * A system field that the list also shows as a column, offers as a filter and searches in.
     */
    public void addSysField(Field<?> field, boolean listColumn, boolean filter, boolean fastSearch) {
        addSysField(field);
        if (listColumn) {
            addSingleFieldToList(field.getKey());
        }
        if (filter) {
            addSchemeFilterViewAp(field.getKey());
        }
        if (fastSearch) {
            addFastsearchgridview(field.getKey());
        }
    }

    /** The model's columns, replacing any set before. */
    public void setColumnProp(List<ColumnProp> columns) {
        columnFields.clear();
        for (ColumnProp column : columns) {
            columnFields.add(column.createField());
        }
    }

    /** Starts the table over: no system fields and no columns. */
    public void resetMetaTable() {
        sysFields.clear();
        columnFields.clear();
    }

    /** Whether the saved table has a model column that is not among these columns. */
    public boolean existDeleteField(List<ColumnProp> columns) {
        Set<String> keys = new LinkedHashSet<>();
        for (Field<?> field : sysFields) {
            keys.add(field.getKey());
        }
        for (ColumnProp column : columns) {
            keys.add(column.getKey());
        }
        for (String saved : savedFieldKeys()) {
            if (!keys.contains(saved)) {
                return true;
            }
        }
        return false;
    }

    /** Whether one of these columns is not in the saved table yet. */
    public boolean existAddField(List<ColumnProp> columns) {
        Set<String> saved = savedFieldKeys();
        for (ColumnProp column : columns) {
            if (!saved.contains(column.getKey())) {
                return true;
            }
        }
        return false;
    }

    private Set<String> savedFieldKeys() {
        Set<String> keys = new LinkedHashSet<>();
        EntityMetadata saved = (EntityMetadata) MetadataDao.readRuntimeMeta(number, MetaCategory.Entity);
        if (saved != null) {
            for (Field<?> field : saved.getItems()) {
                keys.add(field.getKey());
            }
        }
        return keys;
    }

    /** An index of the table over these columns, created when the table is saved. */
    public void createIndex(String indexName, String... columns) {
        indexes.put(indexName, java.util.Arrays.asList(columns));
    }

    /** One index per model column that is not a measure, for filtering by it. */
    public void createIndex() {
        for (Field<?> field : columnFields) {
            if (!(field instanceof DecimalField)) {
                createIndex(field.getKey(), field.getFieldName());
            }
        }
    }

    // ---------------------------------------------------------------- plug-ins

    public void addFormPlugin(Plugin plugin) {
        formPlugins.add(plugin);
    }

    public void addListPlugin(Plugin plugin) {
        listPlugins.add(plugin);
    }

    public void setOperationPlugin(String operationKey, Plugin plugin) {
        operationPlugins.put(operationKey, plugin);
    }

    public void setOperationImportParameter(String operationKey, Plugin plugin) {
        importParameters.put(operationKey, plugin);
    }

    // ---------------------------------------------------------------- list

    /** The list's container and standard parts: the list, its grid, quick search and scheme filter. */
    public void initListContainerAp(LocaleString caption) {
        this.listCaption = caption;
        listItems.clear();
        listItems.put("_BillList_", control(new BillListAp(), "_BillList_"));
        listItems.put(MAIN_LIST, control(new ListGridViewAp(), MAIN_LIST));
        listItems.put("fastsearchgridview", control(new ControlAp<>(), "fastsearchgridview"));
        listItems.put("schemefilterview", control(new ControlAp<>(), "schemefilterview"));
        listItems.put("filtercontainerap", control(new ControlAp<>(), "filtercontainerap"));
        listItems.put("toolbarap", control(new ControlAp<>(), "toolbarap"));
    }

    private static <T extends ControlAp<?>> T control(T control, String key) {
        control.setKey(key);
        return control;
    }

    public ControlAp<?> getListMetaItemById(String id) {
        return listItems.get(id);
    }

    public void addFilterGridViewAp(String fieldKey, boolean mustInput, boolean defaultCurrent) {
        Map<String, Object> filter = new LinkedHashMap<>();
        filter.put("fieldKey", fieldKey);
        filter.put("mustInput", mustInput);
        filter.put("defaultCurrent", defaultCurrent);
        filters.add(filter);
    }

    public void addSchemeFilterViewAp(String fieldKey) {
        schemeFilters.add(fieldKey);
    }

    public void addFastsearchgridview(String fieldKey) {
        fastSearchFields.add(fieldKey);
    }

    public List<ListColumnAp> addFieldToList(String fieldKey) {
        return addFieldToList(fieldKey, false);
    }

    /**
     * Columns for the field in the main list: with refProps, one per property a base data field
     * carries ("field.prop"), else one for the field.
     */
    public List<ListColumnAp> addFieldToList(String fieldKey, boolean refProps) {
        return addColumns(MAIN_LIST, fieldKey, refProps);
    }

    /** The field's column in another view of the list, such as "qingview". */
    public List<ListColumnAp> addFieldToList(String fieldKey, String listId) {
        return addColumns(listId, fieldKey, false);
    }

    public ListColumnAp addSingleFieldToList(String fieldKey) {
        return addColumns(MAIN_LIST, fieldKey, false).get(0);
    }

    private List<ListColumnAp> addColumns(String listId, String fieldKey, boolean refProps) {
        Field<?> field = findField(fieldKey);
        List<String> keys = new ArrayList<>();
        if (refProps && field instanceof BasedataField && !((BasedataField) field).getRefProps().isEmpty()) {
            ((BasedataField) field).getRefProps().forEach(p -> keys.add(fieldKey + "." + p.getName()));
        } else {
            keys.add(fieldKey);
        }
        List<ListColumnAp> list = listColumns.computeIfAbsent(listId, k -> new ArrayList<>());
        List<ListColumnAp> added = new ArrayList<>();
        for (String key : keys) {
            ListColumnAp column = list.stream().filter(c -> key.equals(c.getListFieldKey())).findFirst().orElse(null);
            if (column == null) {
                column = new ListColumnAp();
                column.setKey(key.replace('.', '_'));
                column.setListFieldKey(key);
                column.setName(field.getName());
                list.add(column);
            }
            added.add(column);
        }
        return added;
    }

    private Field<?> findField(String fieldKey) {
        for (List<Field<?>> fields : java.util.Arrays.asList(columnFields, sysFields)) {
            for (Field<?> field : fields) {
                if (fieldKey.equals(field.getKey())) {
                    return field;
                }
            }
        }
        throw new KDBizException(String.format("%s has no field %s.", number, fieldKey));
    }

    public BarItemAp addBarItemApToList(OperationLang operation) {
        BarItemAp item = new BarItemAp();
        item.setKey(operation.name());
        item.setOperationKey(operation.name());
        item.setName(operation.getCaption());
        barItems.add(item);
        return item;
    }

    public BarItemAp addBarItemApToList(OperationLang operation, ExportParameter exportParameter) {
        BarItemAp item = addBarItemApToList(operation);
        item.setExportParameter(exportParameter);
        return item;
    }

    /** An item of the drop-down under the toolbar button of this key. */
    public BarItemAp addDropdownItemToList(String parentKey, OperationLang operation) {
        BarItemAp item = addBarItemApToList(operation);
        item.setParentKey(parentKey);
        return item;
    }

    // ---------------------------------------------------------------- save

    /** Saves the entity and form metadata, which creates or changes the table, then its indexes. */
    public void save(DataBaseType dataBaseType) {
        EntityMetadata entity = new EntityMetadata();
        entity.setKey(number);
        entity.setName(name);
        entity.setTableName("t_" + number);
        entity.getItems().addAll(sysFields);
        entity.getItems().addAll(columnFields);
        for (Field<?> field : entity.getItems()) {
            field.setEntityMetadata(entity);
        }

        Map<String, Object> list = new LinkedHashMap<>();
        list.put("caption", listCaption);
        list.put("items", listItems);
        list.put("columns", listColumns);
        list.put("filters", filters);
        list.put("schemeFilters", schemeFilters);
        list.put("fastSearch", fastSearchFields);
        list.put("toolbar", barItems);
        list.put("plugins", listPlugins);
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("dataBaseType", dataBaseType.getCode());
        form.put("summingMerge", summingMerge);
        form.put("customProperties", customProperties);
        form.put("plugins", formPlugins);
        form.put("operationPlugins", operationPlugins);
        form.put("importParameters", importParameters);
        form.put("indexes", indexes);
        form.put("list", list);

        MetadataDao.save(entity, form);
        DBRoute route = DBRoute.of(dataBaseType.getDBRoute());
        for (Map.Entry<String, List<String>> index : indexes.entrySet()) {
            DB.execute(route, String.format("CREATE INDEX IF NOT EXISTS idx_%s_%s ON t_%s (%s)",
                    number, index.getKey(), number, String.join(",", index.getValue())));
        }
    }
}
