/*
 * Adds metadata lookups for data sources backed by a platform entity. getFieldType resolves a
 * possibly dotted source field to its property by walking the entity type through entry
 * collections, and getFlexField builds on it to recognise flex fields and load their definition.
 * Configured filters come from the stored configuration, and auxiliary entries are loaded per
 * account from the cached account table.
 */
package kd.macc.iba.faf.datasource.dynamic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.helper.EntityMetaHelper;
import kd.macc.iba.faf.helper.FAFDataSourceConfigHelper;

/**
 * 实体数据源：凭证、业务凭证、临时表、总账余额、存货期间余额
 */
public class EntityDataSource extends DataSource {

    private static final long serialVersionUID = 3316394232960244357L;

    public EntityDataSource(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * 源字段的属性，字段可带分录路径，如 entries.account
     */
    public IDataEntityProperty getFieldType(String sourceNumber) {
        String entityNumber = getEntityNumber();
        // Without a field or an entity there is nothing to resolve, so null is returned.
        if (sourceNumber == null || entityNumber == null) {
            return null;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = null;
        // Each segment is looked up in the current type, and only a collection property leads to a
        // deeper type: for "entries.account", "entries" gives the entry row type and "account" is
        // found in it.
        for (String part : sourceNumber.split("\\.")) {
            // A segment that follows a non-collection property has no type to search, so a path
            // like "account.name" where account is a plain field yields null.
            if (type == null) {
                return null;
            }
            property = type.getProperty(part);
            type = property instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) property).getItemType() : null;
        }
        return property;
    }

    /**
     * 源字段为核算维度字段（核算维度属性 + "_" + 引出字段）时，核算维度属性名到该字段；否则为空
     */
    public Map<String, FlexSourceField> getFlexField(String sourceNumber) {
        if (sourceNumber == null) {
            return Collections.emptyMap();
        }
        // The first flex property whose name plus "_" prefixes the source field wins, so
        // "assgrp_f0001" with flex property "assgrp" gives flex field "f0001".
        for (String flexProperty : EntityMetaHelper.matchFlexProperty(getEntityNumber())) {
            if (!sourceNumber.startsWith(flexProperty + "_")) {
                continue;
            }
            IDataEntityProperty property = getFieldType(flexProperty);
            // Names that match by prefix but are not flex properties on the entity are skipped.
            if (!(property instanceof FlexProp)) {
                continue;
            }
            String flexfield = sourceNumber.substring(flexProperty.length() + 1);
            FlexSourceField field = new FlexSourceField((FlexProp) property);
            field.setFlexfield(flexfield);
            // The definition is looked up by flex field; when none is found the result carries
            // only the property and the flex field.
            DynamicObject flexDefine = QueryServiceHelper.queryOne("bos_flex_property", "number,name,valuetype,valuesource",
                    new QFilter("flexfield", "=", flexfield).toArray());
            if (flexDefine != null) {
                field.setNumber(flexDefine.getString("number"));
                field.setName(flexDefine.getString("name"));
                field.setValuetype(flexDefine.getString("valuetype"));
                field.setValuesource(flexDefine.getString("valuesource"));
            }
            // The map always has exactly one entry, keyed by the flex property name.
            Map<String, FlexSourceField> map = new LinkedHashMap<>(1);
            map.put(flexProperty, field);
            return map;
        }
        // No match gives an immutable empty map, so callers must not add to it.
        return Collections.emptyMap();
    }

    /**
     * 数据源配置的过滤条件
     */
    public List<QFilter> getQFilters() {
        List<QFilter> list = new ArrayList<>(4);
        // At most one configured filter; the returned list is mutable so callers can append their
        // own.
        QFilter qFilter = FAFDataSourceConfigHelper.queryOneDataSourceFilterById(dynamic.getLong("id"));
        if (qFilter != null) {
            list.add(qFilter);
        }
        return list;
    }

    /**
     * 科目表的辅助核算：comassist1、comassist2 为科目表辅助核算分录的第一、二行
     */
    public Map<String, DynamicObject> getComassist(DynamicObject accountField) {
        Map<String, DynamicObject> map = new HashMap<>(2);
        // The account's group_id is used as the id of its account table; without it the map stays
        // empty.
        Object accountTableId = accountField.get("group_id");
        if (accountTableId == null) {
            return map;
        }
        DynamicObject accountTable = BusinessDataServiceHelper.loadSingleFromCache(accountTableId, "bd_accounttable");
        if (accountTable == null) {
            return map;
        }
        DynamicObjectCollection comassistEntry = accountTable.getDynamicObjectCollection("comassistentry");
        // Only the first two rows are used, so a table with one row yields only comassist1.
        for (int i = 0; i < comassistEntry.size() && i < 2; i++) {
            map.put("comassist" + (i + 1), comassistEntry.get(i));
        }
        return map;
    }

    /**
     * 账簿类型
     */
    public Long getBookTypeId() {
        return dynamic.getLong("booktype_id");
    }
}
