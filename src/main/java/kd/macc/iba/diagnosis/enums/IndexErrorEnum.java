/*
 * Markers of a fetched row that carries an error (its "error" value): the asked index was not
 * found, the data is missing, or the user lacks the permission.
 */
package kd.macc.iba.diagnosis.enums;

public enum IndexErrorEnum {

    NOT_FIND("not_find"),
    NEED_MSG("need_msg"),
    NO_PERMI("no_permission");

    private final String value;

    IndexErrorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
