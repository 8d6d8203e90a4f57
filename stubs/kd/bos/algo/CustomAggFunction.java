/*
 * Stand-in for the platform's user-defined aggregate (kd.bos.algo.CustomAggFunction): a named
 * fold with a result type. A value starts from newAggValue, takes each row's value through
 * addValue, partial values merge through combineAggValue, and getResult gives the outcome.
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class CustomAggFunction<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataType resultDataType;

    protected CustomAggFunction(String name, DataType resultDataType) {
        this.name = name;
        this.resultDataType = resultDataType;
    }

    public String getName() {
        return name;
    }

    public DataType getResultDataType() {
        return resultDataType;
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T aggValue, T otherValue);

    public abstract Object getResult(T aggValue);
}
