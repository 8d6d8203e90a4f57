/*
 * Chart kinds of a rendered card; the type is the card's "type" value.
 */
package kd.macc.iba.enums;

public enum ChartTypeEnum {

    LINE("line"),
    BAR("bar"),
    PIE("pie"),
    TABLE("table"),
    NUMBER_CARD("numberCard");

    private final String type;

    ChartTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
