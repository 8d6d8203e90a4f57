/*
 * Supplies rows from an OLAP cube to the algo framework as a CustomizedInput. With the
 * five-argument constructor, createIterator opens a connection through ConnectionManager and
 * selects the chosen dimensions plus the FMONEY measure, filtered by dimFilters. It returns the
 * reader itself as the row iterator, and close releases that reader together with its connection.
 * getRowMeta returns only the meta passed in, so that meta must match the selected columns.
 */
package kd.macc.iba.faf.datasync.olap.Input;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.macc.iba.faf.datasync.olap.dao.ConnectionManager;
import kd.macc.iba.faf.datasync.olap.dao.OlapDataReader;
import kd.macc.iba.faf.enums.OlapFromServiceEnum;

public class CubeInput implements CustomizedInput {
    private RowMeta cubeRowMeta;
    private OlapDataReader reader;
    private String cubeCatelog;
    private OlapFromServiceEnum dataSourceTypeEnum;
    private String[] selectDims;

    private Map<String, Set<String>> dimFilters;

    /**
     * Wraps a reader that is already open, so close can run without createIterator; the catalog,
     * source type, dims and filters stay null.
     */
    public CubeInput(RowMeta cubeRowMeta, OlapDataReader reader) {
        this.cubeRowMeta = cubeRowMeta;
        this.reader = reader;
    }

    public CubeInput(RowMeta cubeRowMeta,
                     String cubeCatelog,
                     OlapFromServiceEnum dataSourceTypeEnum,
                     String[] selectDims,
                     Map<String, Set<String>> dimFilters) {
        this.cubeRowMeta = cubeRowMeta;
        this.cubeCatelog = cubeCatelog;
        this.dataSourceTypeEnum = dataSourceTypeEnum;
        this.selectDims = selectDims;
        this.dimFilters = dimFilters;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        // Every call opens a new connection and replaces reader, so close releases only the reader
        // from the most recent call.
        OlapConnection conn = ConnectionManager.getInstance().openConnection(this.cubeCatelog, this.dataSourceTypeEnum);
        try {
            this.reader = new OlapDataReader(conn, new OlapCommand(conn, buildSelectCommandInfo()).executeReader(StringMetadataBuilder.INSTANCE));
        } catch (Throwable e) {
            conn.close();
            throw e;
        }
        return this.reader;
    }

    @Override
    public void close() {
        // Needs reader to be set, either by the first constructor or by createIterator.
        this.reader.close();
    }

    @Override
    public RowMeta getRowMeta() {
        return this.cubeRowMeta;
    }

    private SelectCommandInfo buildSelectCommandInfo() {
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(selectDims);
        // FMONEY is the only measure requested, whatever dimensions are selected.
        queryInfo.addMeasures(new String[]{"FMONEY"});
        // Each entry limits one dimension to the listed member values; an empty map adds no
        // filter, and a null map throws NullPointerException.
        for (Map.Entry<String, Set<String>> en : dimFilters.entrySet()) {
            queryInfo.addFilter(en.getKey(), en.getValue().toArray(new String[0]));
        }
        return queryInfo;
    }
}
