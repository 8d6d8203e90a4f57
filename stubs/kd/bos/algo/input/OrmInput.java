/*
 * Stand-in for the platform's input reading an entity (kd.bos.algo.input.OrmInput): the selected
 * fields of the entity's records that the filters match, laid out as the given row meta when one is
 * given (values taken by position), else as the query gives them.
 */
package kd.bos.algo.input;

import java.util.Iterator;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements CustomizedInput {

    private static final long serialVersionUID = 1L;

    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;
    private transient DataSetInput reading;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    private DataSet query() {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta != null) {
            return rowMeta;
        }
        try (DataSet dataSet = query()) {
            return dataSet.getRowMeta();
        }
    }

    @Override
    public Iterator<Object[]> createIterator() {
        reading = new DataSetInput(query());
        return reading.createIterator();
    }

    @Override
    public void close() {
        if (reading != null) {
            reading.close();
            reading = null;
        }
    }
}
