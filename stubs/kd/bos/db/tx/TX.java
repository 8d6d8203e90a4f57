/*
 * Stand-in for the platform's transactions (kd.bos.db.tx.TX) on the one store: the outermost
 * handle opens a transaction, each handle sets a savepoint, a handle marked for rollback undoes
 * what was written since its savepoint, and closing the outermost handle commits.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.orm.impl.DataStore;

public class TX {

    private static int depth;

    public static TXHandle required() {
        return begin();
    }

    public static TXHandle required(String key) {
        return begin();
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle requiresNew(String key) {
        return begin();
    }

    private static synchronized TXHandle begin() {
        try {
            Connection connection = DataStore.connection();
            if (depth++ == 0) {
                connection.setAutoCommit(false);
            }
            return new TXHandle(connection.setSavepoint());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void end(TXHandle handle) {
        try {
            Connection connection = DataStore.connection();
            if (handle.rollback) {
                connection.rollback(handle.savepoint);
            }
            if (--depth == 0) {
                connection.commit();
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
