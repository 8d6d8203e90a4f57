/*
 * Adds three dimension columns to the dimensionfilter entry grid of a shown schema form through
 * DynamicEntryApBuilder. It then checks each place the columns appear: the row meta, the grid
 * items and field controls after initialize, a copied entity type, and the column list sent to the
 * client. The calls run in order: addField, initialize, getEntityType, then afterCreateNewData.
 * System.out is captured because the client call is read from what the form prints.
 */
package kd.macc.iba.faf.bservice.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.ShownFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DynamicEntryApBuilderTest {

    /**
     * Type "6" dimensions get one enum entry, Online with value on; other types get none.
     */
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
        // The schema is saved with one filter row before a view is opened on it.
        schema.getDynamicObjectCollection("dimensionfilter").addNew().set("comparetype", "0");
        SaveServiceHelper.save(new DynamicObject[]{schema});
        ShownFormView view = new ShownFormView("iba_indexmodelschema");
        EntryGrid grid = view.getControl("dimensionfilter");

        DynamicEntryApBuilder builder = new DynamicEntryApBuilder(view, "dimensionfilter");
        builder.addField(new DimensionDynamicField(dimension("channel", "6")));
        builder.addField(new DimensionDynamicField(dimension("remark", "5")));
        builder.addField(new DimensionDynamicField(dimension("day", "4")));

        assertEquals(List.of("channel", "remark", "day"), List.of(builder.getRowMeta().getFieldNames()));
        // The day dimension, type 4 at index 2, maps to TimestampType.
        assertEquals(DataType.TimestampType, builder.getRowMeta().getDataType(2));

        builder.initialize();
        // Each added field gives one grid item.
        assertEquals(3, grid.getItems().size());
        assertEquals("dimensionfilter", ((FieldEdit) view.getControl("remark")).getEntryKey());

        MainEntityType original = EntityMetadataCache.getDataEntityType("iba_indexmodelschema");
        GetEntityTypeEventArgs event = new GetEntityTypeEventArgs(original);
        builder.getEntityType(event);
        assertNotNull(event.getNewEntityType().getAllEntities().get("dimensionfilter").getProperty("channel"));
        // The cached entity type is left unchanged; only the event's new type carries the added
        // columns.
        assertNull(original.getAllEntities().get("dimensionfilter").getProperty("channel"));

        // what the form sends its client, as the client reads it
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Using UTF-8 on both the capture and its decoding keeps non-ASCII text intact.
        System.setOut(new PrintStream(sent, true, StandardCharsets.UTF_8));
        try {
            builder.afterCreateNewData();
        } finally {
            // Restored in finally so that a failing call does not leave later output captured.
            System.setOut(out);
        }
        String call = sent.toString(StandardCharsets.UTF_8).trim();
        assertTrue(call.startsWith("[client] dimensionfilter.createGridColumns "));
        // The JSON starts after the first space found from index 9, which is the space after
        // createGridColumns.
        List<Map<String, Object>> columns = (List<Map<String, Object>>) JSON.parseArray(call.substring(call.indexOf(' ', 9) + 1))
                .getJSONObject(0).get("columns");
        // seq comes first and the added columns follow; channel is marked as required input.
        assertEquals("seq", columns.get(0).get("dataIndex"));
        assertEquals("channel", columns.get(1).get("dataIndex"));
        assertTrue((Boolean) columns.get(1).get("mustInput"));
    }
}
