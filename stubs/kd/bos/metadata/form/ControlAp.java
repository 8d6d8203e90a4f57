/*
 * Stand-in for the platform's designed control (kd.bos.metadata.form.ControlAp): a control of a
 * designed form or list, by id and key, with its caption, visibility and width; builds the
 * runtime control T that shows it.
 */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {

    private String id;
    private String key;
    private LocaleString name;
    private String visible;
    private LocaleString width;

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

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The views the control shows in; an empty value hides it. */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        T control = (T) createRuntimeControl();
        control.setKey(getKey());
        return control;
    }

    protected Control createRuntimeControl() {
        return new Control();
    }
}
