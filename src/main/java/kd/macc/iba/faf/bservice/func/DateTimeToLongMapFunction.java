/*
 * Rewrites every Date and Timestamp column of a dataset row as a long epoch-millisecond value. The
 * constructor scans the source row meta once. It records the index and type of each date column in
 * indexMap and builds a result meta where those columns become LongType and all others are copied.
 * map then converts only the recorded columns, in place on the incoming row. When isToDate is set,
 * the time of day is cleared first.
 */
package kd.macc.iba.faf.bservice.func;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 类描述信息：处理DataSet中DateType或者TimestampType字段，转化为Long类型
 */
public class DateTimeToLongMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private final RowMeta newRowMeta;
    /**
     * Maps column index to its original type; the LinkedHashMap keeps columns in their source
     * order.
     */
    private final Map<Integer, DataType> indexMap = new LinkedHashMap<>();
    /**
     * When true, each value is moved to midnight of its own day before it is turned into
     * milliseconds.
     */
    private final boolean isToDate;

    public DateTimeToLongMapFunction(RowMeta rowMeta,boolean isToDate) {
        this.isToDate = isToDate;
        Field[] fields = rowMeta.getFields();
        Field[] newFields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            DataType dataType = fields[i].getDataType();
            // Only exact DateType and TimestampType fields are converted; every other field keeps
            // a copy of its original definition.
            if (dataType.equals(DataType.DateType) || dataType.equals(DataType.TimestampType)) {
                indexMap.put(i, dataType);
                newFields[i] = new Field(fields[i].getName(), DataType.LongType);
            } else {
                newFields[i] = fields[i].copy();
            }
        }
        newRowMeta = new RowMeta(newFields);
    }

    @Override
    public RowX map(RowX rowX) {
        Set<Map.Entry<Integer, DataType>> entries = indexMap.entrySet();
        for (Map.Entry<Integer, DataType> entry : entries) {
            DataType dataType = entry.getValue();
            if (dataType.equals(DataType.TimestampType)) {
                Timestamp timestamp = rowX.getTimestamp(entry.getKey());
                // Null cells are left null even though the column is now typed LongType.
                if (timestamp != null) {
                    LocalDateTime dateTime = timestamp.toLocalDateTime();
                    if (isToDate){
                        // For example, a value at 13:45:10 becomes 00:00:00 of the same day.
                        dateTime = dateTime.with(LocalTime.of(0, 0, 0));
                    }
                    // Uses the JVM default zone, so the same timestamp yields different
                    // millisecond values on servers in different zones.
                    Instant instant = dateTime.atZone(ZoneId.systemDefault()).toInstant();
                    rowX.set(entry.getKey(), instant.toEpochMilli());
                }
            } else if (dataType.equals(DataType.DateType)) {
                Date date=rowX.getDate(entry.getKey());
                if(date!=null){
                    // Calendar.getInstance also uses the default zone, so Date values are
                    // converted the same way as Timestamp values.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    if (isToDate){
                        calendar.set(Calendar.HOUR_OF_DAY,0);
                        calendar.set(Calendar.MINUTE,0);
                        calendar.set(Calendar.SECOND,0);
                        calendar.set(Calendar.MILLISECOND,0);
                    }
                    rowX.set(entry.getKey(), calendar.getTime().getTime());
                }
            }
        }
        // The same row instance is returned, now holding Long values in the converted columns.
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
