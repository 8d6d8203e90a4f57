/*
 * A column of an index's source view (the analysis model's summary rows): field and title.
 */
package kd.macc.iba.compose.service.dto;

public class IndexSourceColumn {

    private String number;

    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
