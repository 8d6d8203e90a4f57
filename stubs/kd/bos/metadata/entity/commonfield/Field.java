/*
 * Stand-in for the platform's designer field metadata (kd.bos.metadata.entity.commonfield.Field):
 * what a designed form's field is (key, column, caption, input rules, default). A field gives the
 * runtime property it stands for through createDynamicProperty, typed T.
 */
package kd.bos.metadata.entity.commonfield;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class Field<T extends DynamicProperty> {

    private String id;
    private String key;
    private String fieldName;
    private LocaleString name;
    private boolean mustInput;
    private boolean enableNull;
    private Object defValue;
    private Features features = new Features();
    private EntityMetadata entityMetadata;

    public String getId() {
        return id != null ? id : key;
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

    /** The column; "f" + key unless set. */
    public String getFieldName() {
        return fieldName != null ? fieldName : "f" + key;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    @JSONField(serialize = false)
    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** A new runtime property of this field: named by the key, stored in the field's column. */
    public T createDynamicProperty() {
        T property = newProperty(getKey());
        property.setAlias(getFieldName());
        property.setDisplayName(name == null ? null : name.getLocaleValue());
        return property;
    }

    protected abstract T newProperty(String name);
}
