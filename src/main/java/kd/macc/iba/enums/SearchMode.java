/*
 * How an index lineage or value tree is searched: the exact index asked, or globally.
 */
package kd.macc.iba.enums;

public enum SearchMode {
    ACCURATE,
    GLOBAL
}
