/*
 * Stand-in for the platform's date column type (kd.bos.algo.datatype.DateType): the class of
 * DataType.DateType and DataType.TimestampType.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    private static final long serialVersionUID = 1L;

    public DateType(String name, Class<?> javaClass) {
        super(name, javaClass);
    }
}
