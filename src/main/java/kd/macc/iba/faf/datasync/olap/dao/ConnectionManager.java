/*
 * Lazily created singleton that keeps no state and gives each caller a new OLAP connection that is
 * already open; the caller owns that connection and must close it.
 */
package kd.macc.iba.faf.datasync.olap.dao;

import java.io.Serializable;

import kd.bos.olap.dataSources.OlapConnection;
import kd.macc.iba.faf.enums.OlapFromServiceEnum;
import kd.macc.iba.faf.olap.KdOlapServerHelper;

public class ConnectionManager implements Serializable {

    /**
     * The holder class delays creating the instance until getInstance first runs, and JVM class
     * initialization creates it only once, even under concurrent calls.
     */
    private static class InnerClass {
        private static final ConnectionManager instance = new ConnectionManager();
    }

    public static ConnectionManager getInstance() {
        return InnerClass.instance;
    }

    private ConnectionManager() {
    }

    public OlapConnection openConnection(String cubeCatelog, OlapFromServiceEnum dataSourceTypeEnum) {
        OlapConnection olapConnection = KdOlapServerHelper.getOlapConnection(cubeCatelog, dataSourceTypeEnum);
        // Open runs before the return, so callers can execute commands on the connection straight
        // away.
        olapConnection.Open();
        return olapConnection;
    }
}
