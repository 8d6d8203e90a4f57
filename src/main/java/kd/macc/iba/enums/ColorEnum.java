/*
 * The colors of the risk levels on the risk page (iba_risklevel.heatdiacolor 1 to 5).
 */
package kd.macc.iba.enums;

public enum ColorEnum {
    RED("red"),
    ORANGE("orange"),
    YELLOW("yellow"),
    BLUE("blue"),
    GREEN("green");

    private final String code;

    ColorEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
