/*
 * Stand-in for the platform's designed entity metadata (kd.bos.metadata.entity.EntityMetadata): an
 * entity's number, caption, table and its fields, as the designer saves them.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {

    private String id;
    private String key;
    private LocaleString name;
    private String tableName;
    private List<Field<?>> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<Field<?>> getItems() {
        return items;
    }

    public void setItems(List<Field<?>> items) {
        this.items = items;
    }
}
