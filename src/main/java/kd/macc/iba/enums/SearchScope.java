/*
 * What a lineage drill-down covers: the index lineage, the dimensions, or both.
 */
package kd.macc.iba.enums;

public enum SearchScope {
    ALL,
    INDEX_BLOOD,
    DIMENSION
}
