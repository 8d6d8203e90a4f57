/*
 * Stand-in for the platform's transaction handle (kd.bos.db.tx.TXHandle). Closing it ends its
 * part of the transaction: rolled back when marked, else kept; the outermost handle commits.
 */
package kd.bos.db.tx;

import java.sql.Savepoint;

public class TXHandle implements AutoCloseable {
    final Savepoint savepoint;
    boolean rollback;

    TXHandle(Savepoint savepoint) {
        this.savepoint = savepoint;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(this);
    }
}
