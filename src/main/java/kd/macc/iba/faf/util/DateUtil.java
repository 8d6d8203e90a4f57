/*
 * Date arithmetic of the fetch and designer code, and the report dates the market data service
 * sends (yyyy-MM-dd).
 */
package kd.macc.iba.faf.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

public class DateUtil {

    /** The date at the start of its day (begin) or at the last millisecond of it. */
    public static Date getDataFormat(Date date, boolean begin) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, begin ? 0 : 23);
        calendar.set(Calendar.MINUTE, begin ? 0 : 59);
        calendar.set(Calendar.SECOND, begin ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, begin ? 0 : 999);
        return calendar.getTime();
    }

    /** The same day the given number of months earlier. */
    public static Date getLastMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }

    /** The same time the given number of days later. */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** A yyyy-MM-dd text as a date; a text of another form is refused with a KDBizException. */
    public static Date stringParseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException | NullPointerException e) {
            throw new KDBizException("日期格式不正确：" + text);
        }
    }
}
