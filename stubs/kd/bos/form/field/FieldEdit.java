/*
 * Stand-in for the platform's field editor control (kd.bos.form.field.FieldEdit): edits one field,
 * of the header or, with an entry key, of an entry's rows.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String fieldKey;
    private String entryKey;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
