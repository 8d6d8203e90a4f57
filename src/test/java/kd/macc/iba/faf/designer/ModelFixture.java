/*
 * Builds, in a reset store, the metadata that designer tests need: entity object records, orgs,
 * periods, an analysis system, its dimensions and measures, and one analysis model. The order
 * matters because each record refers to ones saved before it. The period and org dimensions load
 * their entity object records, everything refers to the system, and the model refers to the
 * dimensions and the amount measure. The public fields expose the saved records. The static
 * helpers save records, add dimension rows and list a table's columns for other tests to reuse.
 */
package kd.macc.iba.faf.designer;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A fresh store holding an analysis system S01 with dimensions org (bos_org: 100 East, 101
 * South), period (iba_analysisperiod: 201 FY2024.M01, 202 FY2024.M02) and channel (text), the
 * measures amount and cost, and the analysis model M01 (table number dynsales) over org, period,
 * channel and amount.
 */
public final class ModelFixture {

    /**
     * These hold the records as saved, so tests can set them as references or read their keys.
     */
    public final DynamicObject system;
    public final DynamicObject org;
    public final DynamicObject period;
    public final DynamicObject channel;
    public final DynamicObject amount;
    public final DynamicObject cost;
    public final DynamicObject model;

    public ModelFixture() {
        // Resetting the store first means the fixed ids below cannot clash with an earlier test.
        DataStore.reset();
        // These must exist before 557 and 559 load them by id as dimension sources.
        save("bos_entityobject", "id", "bos_org", "number", "bos_org");
        save("bos_entityobject", "id", "iba_analysisperiod", "number", "iba_analysisperiod");
        // Explicit ids let tests refer to org 100 and 101 directly.
        save("bos_org", "id", 100L, "number", "E", "name", "East");
        save("bos_org", "id", 101L, "number", "S", "name", "South");
        save("iba_analysisperiod", "id", 201L, "number", "FY2024.M01", "isadjust", "0");
        save("iba_analysisperiod", "id", 202L, "number", "FY2024.M02", "isadjust", "0");
        system = save("iba_anasystemsetting", "number", "S01", "name", "Sales", "enable", "1");
        org = save("iba_dimension", "number", "org", "name", "Org", "system", system, "dimensiontype", "1",
                "dimensionsource", BusinessDataServiceHelper.loadSingle("bos_org", "bos_entityobject"), "systemsource", "0");
        period = save("iba_dimension", "number", "period", "name", "Period", "system", system, "dimensiontype", "1",
                "dimensionsource", BusinessDataServiceHelper.loadSingle("iba_analysisperiod", "bos_entityobject"), "systemsource", "0");
        // Channel gets no dimensionsource; the other two dimensions take theirs from entity object
        // records.
        channel = save("iba_dimension", "number", "channel", "name", "Channel", "system", system, "dimensiontype", "5",
                "systemsource", "0");
        amount = save("iba_measure", "number", "amount", "name", "Amount", "system", system, "measuretype", "1", "systemsource", "0");
        cost = save("iba_measure", "number", "cost", "name", "Cost", "system", system, "measuretype", "1", "systemsource", "0");
        // The model is built with newDynamicObject rather than save, so its entry rows can be
        // added before one final save.
        model = BusinessDataServiceHelper.newDynamicObject("iba_analysismodel");
        model.set("number", "M01");
        model.set("name", "Sales model");
        model.set("analysis_system", system);
        model.set("enable", "1");
        model.set("databasetype", "0");
        model.set("version", "1");
        model.set("tablenumber", "dynsales");
        model.set("tablename", "Sales");
        // Each dimension row carries a necessity value of its own: "0", "1" and "3".
        addDimension(model, "dimension_entry", "necessity_dim", org, "0");
        addDimension(model, "dimension_entry", "necessity_dim", period, "1");
        addDimension(model, "dimension_entry", "necessity_dim", channel, "3");
        // Only amount joins the model; cost stays on the system alone.
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", amount);
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /**
     * keyValues alternates field name and value. An odd count fails at keyValues[i + 1], and a
     * non-String key fails the cast.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * The entry and necessity field names are parameters, so the same helper can fill other
     * dimension entry collections.
     */
    public static void addDimension(DynamicObject model, String entry, String necessityField, DynamicObject dimension, String necessity) {
        DynamicObject row = model.getDynamicObjectCollection(entry).addNew();
        row.set("dimension", dimension);
        row.set(necessityField, necessity);
    }

    /** The table's columns, lower case; empty when there is no such table. */
    public static Set<String> columns(String table) {
        // The name is upper-cased for the lookup, so callers may pass any case.
        return DB.query(DBRoute.of("fias"), "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?",
                new Object[]{table.toUpperCase()}, rs -> {
                    // The TreeSet keeps the lower-cased names sorted and free of duplicates, so
                    // the set compares evenly in assertions.
                    Set<String> columns = new TreeSet<>();
                    while (rs.next()) {
                        columns.add(rs.getString(1).toLowerCase());
                    }
                    return columns;
                });
    }
}
