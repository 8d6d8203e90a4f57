/*
 * Stand-in for the platform's designed entry column (kd.bos.metadata.form.control.EntryFieldAp):
 * the column of an entry grid that shows one field, edited by a FieldEdit.
 */
package kd.bos.metadata.form.control;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<FieldEdit> {

    private Field<?> field;
    private String fieldId;
    private Boolean fireUpdEvt;
    private Boolean f7MultipleSelect;
    private Boolean quickAddNew;

    @JSONField(serialize = false)
    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public Boolean getFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(Boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public Boolean getF7MultipleSelect() {
        return f7MultipleSelect;
    }

    public void setF7MultipleSelect(Boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public Boolean getQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(Boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    @Override
    protected Control createRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setFieldKey(field != null ? field.getKey() : getKey());
        return edit;
    }
}
