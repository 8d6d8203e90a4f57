/*
 * The statements an XSQLBuilder writes.
 */
package kd.macc.iba.faf.algox;

public enum XSQLBuilderType {

    INSERT,
    UPDATE
}
