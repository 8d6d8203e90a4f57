/*
 * A measure of an analysis model (iba_measure): number, name and type.
 */
package kd.macc.iba.faf.model.anamodel;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class Measure implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    private final String name;

    private final String measureType;

    public Measure(DynamicObject measureDy) {
        this.number = measureDy.getString("number");
        this.name = measureDy.getString("name");
        this.measureType = measureDy.getString("measuretype");
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMeasureType() {
        return measureType;
    }
}
