/*
 * Stand-in for the platform's result-set callback (kd.bos.db.ResultSetHandler).
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
