/*
 * Subtypes of a composition (or comprehensive) analysis: over the index's value tree only, over
 * the index with one free dimension, or over dimensions.
 */
package kd.macc.iba.diagnosis.enums;

public enum CompositionAnalysisSubtypeEnum {

    INDEX("1"),
    INDEX_DIMENSION("2"),
    DIMENSION("3");

    private final String code;

    CompositionAnalysisSubtypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
