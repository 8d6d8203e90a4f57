/*
 * Stand-in for the platform's input reading an entity (kd.bos.algo.input.OrmInput): the entity's
 * selected fields of the records the filters match, laid out as the given row meta when one is given.
 */
package kd.bos.algo.input;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;

public class OrmInput implements CustomizedInput {

    private static final long serialVersionUID = 1L;

    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    // TODO: type QFilter[] and read through QueryServiceHelper.queryDataSet once the data store has it.
    private final Object[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, Object[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    public OrmInput(String algoKey, String entityName, String selectFields, Object[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta != null) {
            return rowMeta;
        }
        throw new AlgoException("OrmInput of " + entityName + " cannot be read yet: no data store");
    }

    @Override
    public Iterator<Object[]> createIterator() {
        throw new AlgoException("OrmInput of " + entityName + " cannot be read yet: no data store");
    }

    @Override
    public void close() {
    }
}
