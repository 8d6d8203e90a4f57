/*
 * Builds a copy of the row meta in the constructor in which, when the date process asks for it,
 * every timestamp column becomes a date column, and records those column numbers. map then sets
 * each recorded column's value to midnight, changing the row in place. getResultRowMeta returns
 * the rewritten meta, so rows and meta agree on which columns hold dates.
 */
package kd.macc.iba.faf.fas.index.func;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.iba.faf.fas.index.model.FAFDateProcess;

/**
 * 时间字段转日期：需要处理期间时，时间戳字段去掉时分秒，类型改为日期
 */
public class FAFDateTimeToDateMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final List<Integer> timestampIndexes = new ArrayList<>();

    public FAFDateTimeToDateMapFunction(RowMeta rowMeta, FAFDateProcess dateProcess) {
        Field[] fields = rowMeta.getFields();
        Field[] newFields = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            newFields[i] = fields[i].copy();
            // needProcess is checked for each field; when it is false no column is recorded, map
            // changes nothing and the meta keeps the original types.
            if (dateProcess.needProcess() && DataType.TimestampType.equals(fields[i].getDataType())) {
                timestampIndexes.add(i);
                newFields[i].setDataType(DataType.DateType);
            }
        }
        this.resultRowMeta = new RowMeta(newFields);
    }

    @Override
    public RowX map(RowX row) {
        for (int index : timestampIndexes) {
            Date date = row.getDate(index);
            if (date != null) {
                // Calendar.getInstance uses the default time zone, so the result is local
                // midnight: 14:35:20.500 on a given day becomes 00:00:00.000 of that same day.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                row.set(index, calendar.getTime());
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
