/*
 * Stand-in for the platform's OLAP command (kd.bos.olap.dataSources.OlapCommand): runs a select on
 * the connection's cube. The reader's fields are the measures, then the dimensions, in the order
 * the command names them; a cell is read when each filtered dimension holds one of its members.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OlapCommand {

    private final OlapConnection connection;
    private final SelectCommandInfo commandInfo;

    public OlapCommand(OlapConnection connection, SelectCommandInfo commandInfo) {
        this.connection = connection;
        this.commandInfo = commandInfo;
    }

    public OlapDataReader executeReader(StringMetadataBuilder metadataBuilder) {
        if (!connection.isOpen()) {
            throw new IllegalStateException("OLAP connection to " + connection.getCatalog() + " is not open");
        }
        List<String> fields = new ArrayList<>(commandInfo.getMeasures());
        fields.addAll(commandInfo.getDims());
        List<Object[]> rows = new ArrayList<>();
        if (DataStore.hasType("olap_cube")) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("catalog", "=", connection.getCatalog()));
            for (Map.Entry<String, List<String>> filter : commandInfo.getFilters().entrySet()) {
                filters.add(new QFilter(filter.getKey(), "in", filter.getValue()));
            }
            for (DynamicObject cell : QueryServiceHelper.query("olap_cube", String.join(",", fields), filters.toArray(new QFilter[0]))) {
                Object[] row = new Object[fields.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cell.get(fields.get(i));
                }
                rows.add(row);
            }
        }
        return new OlapDataReader(fields.size(), rows);
    }
}
