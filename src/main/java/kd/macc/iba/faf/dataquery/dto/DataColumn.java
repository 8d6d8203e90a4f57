/*
 * A column of a model data query's result: the field read and its title.
 */
package kd.macc.iba.faf.dataquery.dto;

public class DataColumn {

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
