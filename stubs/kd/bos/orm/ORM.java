/*
 * Stand-in for the platform's ORM (kd.bos.orm.ORM): data sets of an entity's fields from the one
 * store, row metas typed from the metadata, counts.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ObjectQuery;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return ObjectQuery.dataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ObjectQuery.dataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return ObjectQuery.dataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    public RowMeta createRowMeta(String entityName, String selectFields) {
        return ObjectQuery.rowMeta(entityName, selectFields);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return ObjectQuery.records(entityName, filters, null, -1).size();
    }

    /** The data set's rows as records holding each field under its name. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(type);
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                object.set(rowMeta.getField(i).getName(), row.get(i));
            }
            rows.add(object);
        }
        return rows;
    }
}
