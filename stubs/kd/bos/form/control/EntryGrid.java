/*
 * Stand-in for the platform's entry grid control (kd.bos.form.control.EntryGrid): the controls of
 * its columns and which of their fields must be filled in.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntryGrid extends Control {

    private final List<Control> items = new ArrayList<>();
    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();

    public List<Control> getItems() {
        return items;
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        this.mustInput.put(fieldKey, mustInput);
    }

    public boolean isMustInput(String fieldKey) {
        return Boolean.TRUE.equals(mustInput.get(fieldKey));
    }
}
