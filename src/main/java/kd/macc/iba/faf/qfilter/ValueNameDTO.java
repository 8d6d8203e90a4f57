/*
 * A value and its display name, as a filter offers and selects dimension members.
 */
package kd.macc.iba.faf.qfilter;

import java.io.Serializable;

public class ValueNameDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    private String name;

    public ValueNameDTO() {
    }

    public ValueNameDTO(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
