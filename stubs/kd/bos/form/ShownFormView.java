/*
 * Stand-in for a form the platform shows (an IFormView it hands to the plug-ins), for the start: the
 * form of an entity with a grid control for each of its entries; what the plug-ins send to the client
 * is printed to stdout, as a client would show it.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class ShownFormView implements IFormView {

    private final String entityId;
    private final Map<String, Control> controls = new HashMap<>();

    public ShownFormView(String entityId) {
        this.entityId = entityId;
        for (String entry : EntityMetadataCache.getDataEntityType(entityId).getAllEntities().keySet()) {
            if (!entry.equals(entityId)) {
                EntryGrid grid = new EntryGrid();
                grid.setKey(entry);
                controls.put(entry, grid);
            }
        }
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void createControlIndex(List<Control> items) {
        items.forEach(item -> controls.put(item.getKey(), item));
    }

    @Override
    public Object getService(Class<?> serviceClass) {
        return (IClientViewProxy) (key, method, args) -> System.out.println("[client] " + key + "." + method + " " + JSON.toJSONString(args));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return new FormShowParameter();
    }
}
