package kd.macc.iba.faf.bservice.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DynamicEntryApBuilderTest {

    /** A shown form of the entity: its entry grid, its control index and what it sends the client. */
    private static final class View implements IFormView {
        final String entity;
        final EntryGrid grid = new EntryGrid();
        final Map<String, Control> index = new HashMap<>();
        final List<Object[]> clientCalls = new ArrayList<>();

        View(String entity, String entryKey) {
            this.entity = entity;
            grid.setKey(entryKey);
            index.put(entryKey, grid);
        }

        @Override
        public String getEntityId() {
            return entity;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Control> T getControl(String key) {
            return (T) index.get(key);
        }

        @Override
        public void createControlIndex(List<Control> controls) {
            controls.forEach(c -> index.put(c.getKey(), c));
        }

        @Override
        public Object getService(Class<?> serviceClass) {
            return (IClientViewProxy) (key, method, args) -> clientCalls.add(new Object[]{key, method, args[0]});
        }

        @Override
        public FormShowParameter getFormShowParameter() {
            return new FormShowParameter();
        }
    }

    private static DynamicObject dimension(String number, String type) {
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("iba_dimension");
        dimension.set("number", number);
        dimension.set("name", number.toUpperCase());
        dimension.set("dimensiontype", type);
        if ("6".equals(type)) {
            dimension.getDynamicObjectCollection("entryentityenums").addNew().set("title", "Online");
            dimension.getDynamicObjectCollection("entryentityenums").get(0).set("value", "on");
        }
        SaveServiceHelper.save(new DynamicObject[]{dimension});
        return dimension;
    }

    @Test
    @SuppressWarnings("unchecked")
    void addsDimensionColumnsToAnEntryGrid() {
        DataStore.reset();
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("iba_indexmodelschema");
        schema.getDynamicObjectCollection("dimensionfilter").addNew().set("comparetype", "0");
        SaveServiceHelper.save(new DynamicObject[]{schema});
        View view = new View("iba_indexmodelschema", "dimensionfilter");

        DynamicEntryApBuilder builder = new DynamicEntryApBuilder(view, "dimensionfilter");
        builder.addField(new DimensionDynamicField(dimension("channel", "6")));
        builder.addField(new DimensionDynamicField(dimension("remark", "5")));
        builder.addField(new DimensionDynamicField(dimension("day", "4")));

        assertEquals(List.of("channel", "remark", "day"), List.of(builder.getRowMeta().getFieldNames()));
        assertEquals(DataType.TimestampType, builder.getRowMeta().getDataType(2));

        builder.initialize();
        assertEquals(3, view.grid.getItems().size());
        assertEquals("dimensionfilter", ((FieldEdit) view.getControl("remark")).getEntryKey());

        MainEntityType original = EntityMetadataCache.getDataEntityType("iba_indexmodelschema");
        GetEntityTypeEventArgs event = new GetEntityTypeEventArgs(original);
        builder.getEntityType(event);
        assertNotNull(event.getNewEntityType().getAllEntities().get("dimensionfilter").getProperty("channel"));
        assertNull(original.getAllEntities().get("dimensionfilter").getProperty("channel"));

        builder.afterCreateNewData();
        Object[] call = view.clientCalls.get(0);
        assertEquals("createGridColumns", call[1]);
        List<Map<String, Object>> columns = (List<Map<String, Object>>) ((Map<String, Object>) call[2]).get("columns");
        assertEquals("seq", columns.get(0).get("dataIndex"));
        assertEquals("channel", columns.get(1).get("dataIndex"));
        assertTrue((Boolean) columns.get(1).get("mustInput"));
    }
}
