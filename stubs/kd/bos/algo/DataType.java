/*
 * Stand-in for the platform's column type (kd.bos.algo.DataType): one shared instance per type, each
 * converting values to its Java class.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new kd.bos.algo.datatype.DateType("Date", Date.class);
    public static final DataType TimestampType = new kd.bos.algo.datatype.DateType("Timestamp", Timestamp.class);
    /** Values of any class, kept as they are (expressions whose type is not known). */
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaClass;

    protected DataType(String name, Class<?> javaClass) {
        this.name = name;
        this.javaClass = javaClass;
    }

    /** The type's name: String, Long, Integer, BigDecimal, Double, Boolean, Date, Timestamp or Any. */
    public String getSql() {
        return name;
    }

    public boolean isNumber() {
        return Number.class.isAssignableFrom(javaClass);
    }

    /** The type that holds values of a JDBC column type (java.sql.Types). */
    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME:
                return TimestampType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return StringType;
            default:
                return AnyType;
        }
    }

    public static Object convertValue(DataType type, Object value) {
        return type.convertValue(value);
    }

    /** The value as this type's Java class; null stays null. Throws when the value cannot be converted. */
    public Object convertValue(Object value) {
        if (value == null || javaClass.isInstance(value)) {
            return value;
        }
        if (value instanceof String && ((String) value).trim().isEmpty() && this != StringType && this != AnyType) {
            return null;
        }
        switch (name) {
            case "String":
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            case "Long":
                return value instanceof Boolean ? Long.valueOf((Boolean) value ? 1 : 0)
                        : value instanceof Date ? Long.valueOf(((Date) value).getTime())
                        : Long.valueOf(toDecimal(value).longValue());
            case "Integer":
                return value instanceof Boolean ? Integer.valueOf((Boolean) value ? 1 : 0)
                        : Integer.valueOf(toDecimal(value).intValue());
            case "BigDecimal":
                return toDecimal(value);
            case "Double":
                return Double.valueOf(toDecimal(value).doubleValue());
            case "Boolean":
                if (value instanceof Number) {
                    return ((Number) value).doubleValue() != 0;
                }
                String s = value.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "Date":
            case "Timestamp":
                long millis = toMillis(value);
                return javaClass == Timestamp.class ? new Timestamp(millis) : new Date(millis);
            default:
                return value;
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    private static long toMillis(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value).getTime();
        }
        if (value instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) value).getTime();
        }
        String s = value.toString().trim();
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        if (s.length() == 10) {
            return java.sql.Date.valueOf(s).getTime();
        }
        return Timestamp.valueOf(s.replace('T', ' ')).getTime();
    }

    @Override
    public String toString() {
        return name;
    }
}
