/*
 * Exports an analysis system, with its dimension, measure, model, mapping and sync schemas, to a
 * file. It then imports that file into a freshly reset store. The checks confirm that each record
 * comes back under a new key and that its references point at the new copies rather than the old
 * keys. The data sources are created again before the import, with the same numbers, so the
 * schemas can find them. A second import of the same file must fail, because the system number
 * already exists.
 */
package kd.macc.iba.faf.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.export.sys.AnalysisSystemExportBuilder;
import kd.macc.iba.faf.export.sys.AnalysisSystemImportParser;

class AnalysisSystemExImportTest {

    /**
     * Builds a record of the entity from alternating field name and value arguments, then saves it
     * at once. For example, ("iba_dimension", "number", "org") sets number to "org". The arguments
     * must come in pairs, because the loop reads keyValues[i + 1] for each name.
     */
    private static DynamicObject record(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Finds the record by its number alone, so each number used in this test must be unique within
     * its entity.
     */
    private static DynamicObject one(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter("number", "=", number).toArray());
    }

    @Test
    void exportsASystemAndImportsItIntoANewStore(@TempDir Path dir) throws Exception {
        // Starts from an empty store, so the numbers created below are the only ones present.
        DataStore.reset();
        DynamicObject system = record("iba_anasystemsetting", "number", "S01", "name", "Sales", "enable", "1");
        DynamicObject org = record("iba_dimension", "number", "org", "name", "Org", "system", system, "dimensiontype", "1",
                "systemsource", "0");
        DynamicObject amount = record("iba_measure", "number", "amount", "name", "Amount", "system", system, "measuretype", "1",
                "systemsource", "0");
        // The model is built by hand, not through record(), because its dimension and measure
        // entry rows must be added before the save.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("iba_analysismodel");
        model.set("number", "M01");
        model.set("analysis_system", system);
        model.set("tablenumber", "dynsales");
        model.getDynamicObjectCollection("dimension_entry").addNew().set("dimension", org);
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", amount);
        SaveServiceHelper.save(new DynamicObject[]{model});
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("iba_mappingrelationship");
        mapping.set("number", "MAP1");
        mapping.set("anasystem", system);
        mapping.getDynamicObjectCollection("sourcedim").addNew().set("fbasedataid", org);
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        // schemas read an entity source (whose entity has a text id) and a BCM source (no entity); the target store has both
        Runnable sources = () -> {
            // The entity source refers to a bos_entityobject record whose id is set explicitly to
            // the text "demo_sales".
            record("iba_datasourceconfig", "number", "DS-SALES", "datasource_type", "3", "entity_number",
                    record("bos_entityobject", "id", "demo_sales", "number", "demo_sales"));
            record("iba_datasourceconfig", "number", "DS-BCM", "datasource_type", "6");
        };
        // Runs once now for the export, and again after the reset for the import, so both stores
        // hold sources with the same numbers.
        sources.run();
        record("iba_syncdataschema", "number", "SC-SALES", "model", system, "datasource", one("iba_datasourceconfig", "DS-SALES"));
        record("iba_syncdataschema", "number", "SC-BCM", "model", system, "datasource", one("iba_datasourceconfig", "DS-BCM"));

        // The file name is made from the system number and name: S01 and Sales give
        // "export_sys-S01-Sales.dts".
        AnalysisSystemExportBuilder export = new AnalysisSystemExportBuilder(system.getPkValue());
        assertEquals("export_sys-S01-Sales.dts", export.getExportFileName());
        Path file = dir.resolve(export.getExportFileName());
        // build() returns the export as text, which is written to the temporary folder as UTF-8.
        Files.write(file, export.build().getBytes(StandardCharsets.UTF_8));

        // The reset removes the exported system and everything around it. Only the data sources
        // are recreated, so the import itself must create all the other records.
        DataStore.reset();
        sources.run();
        AnalysisSystemImportParser.create(file.toString());
        DynamicObject newSystem = one("iba_anasystemsetting", "S01");
        // The imported system gets a new key. The later checks therefore look records up by number
        // and compare the keys their references hold.
        assertNotEquals(system.getPkValue(), newSystem.getPkValue());
        DynamicObject newOrg = one("iba_dimension", "org");
        assertEquals(newSystem.getPkValue(), newOrg.getDynamicObject("system").getPkValue());
        assertEquals(newSystem.getPkValue(), one("iba_measure", "amount").getDynamicObject("system").getPkValue());
        DynamicObject newModel = one("iba_analysismodel", "M01");
        assertEquals(newSystem.getPkValue(), newModel.getDynamicObject("analysis_system").getPkValue());
        // The model's dimension entry must point at the newly imported org, not at the org key
        // from the old store.
        assertEquals(newOrg.getPkValue(), newModel.getDynamicObjectCollection("dimension_entry").get(0).getDynamicObject("dimension").getPkValue());
        assertEquals(newSystem.getPkValue(), one("iba_syncdataschema", "SC-SALES").getDynamicObject("model").getPkValue());
        assertEquals(newSystem.getPkValue(), one("iba_syncdataschema", "SC-BCM").getDynamicObject("model").getPkValue());
        DynamicObject newMapping = one("iba_mappingrelationship", "MAP1");
        // The mapping's source dimension is remapped to the new org in the same way.
        assertEquals(newOrg.getPkValue(), newMapping.getDynamicObjectCollection("sourcedim").get(0).getDynamicObject("fbasedataid").getPkValue());
        // the model comes without its tables, to be made anew
        assertEquals("", newModel.getString("tablenumber"));
        assertEquals("1", newModel.getString("version"));

        // a second import of the same file meets the system's number
        assertThrows(KDBizException.class, () -> AnalysisSystemImportParser.create(file.toString()));
    }
}
