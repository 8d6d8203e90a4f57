/*
 * Stand-in for the platform's designed entry grid (kd.bos.metadata.form.control.EntryAp): its
 * columns, and the grid description a client draws from (createControl: key and "columns", one
 * map per column with its field, caption, width and editing flags).
 */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        List<Object> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("key", item.getKey());
            column.put("dataIndex", item.getKey());
            column.put("header", item.getName());
            column.put("width", item.getWidth());
            if (item instanceof EntryFieldAp) {
                EntryFieldAp fieldAp = (EntryFieldAp) item;
                column.put("fieldId", fieldAp.getFieldId());
                column.put("mustInput", fieldAp.getField() != null && fieldAp.getField().isMustInput());
                column.put("fireUpdEvt", fieldAp.getFireUpdEvt());
                column.put("f7MultipleSelect", fieldAp.getF7MultipleSelect());
                column.put("quickAddNew", fieldAp.getQuickAddNew());
            }
            columns.add(column);
        }
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", getKey());
        control.put("columns", columns);
        return control;
    }

    @Override
    protected Control createRuntimeControl() {
        return new EntryGrid();
    }
}
