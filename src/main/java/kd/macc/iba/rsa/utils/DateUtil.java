/*
 * Date arithmetic of the risk scans: today's date, the year, quarter (1-4) and month (1-12) of a
 * date, a date moved back by months, quarters or years, and the whole days between two dates.
 */
package kd.macc.iba.rsa.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtil {

    private DateUtil() {
    }

    /** Today, at the start of the day. */
    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    public static int getYear(Date date) {
        return toLocal(date).getYear();
    }

    public static int getQuarter(Date date) {
        return (toLocal(date).getMonthValue() - 1) / 3 + 1;
    }

    public static int getMonth(Date date) {
        return toLocal(date).getMonthValue();
    }

    /** The date the given number of months earlier. */
    public static Date getLastMonth(Date date, int months) {
        return toDate(toLocal(date).minusMonths(months));
    }

    /** The date the given number of quarters earlier. */
    public static Date getLastQuarter(Date date, int quarters) {
        return toDate(toLocal(date).minusMonths(3L * quarters));
    }

    /** The date the given number of years earlier. */
    public static Date getLastYear(Date date, int years) {
        return toDate(toLocal(date).minusYears(years));
    }

    /** The whole days from the first date to the second (negative when the second is earlier). */
    public static long getDiffDays(Date from, Date to) {
        return ChronoUnit.DAYS.between(toLocal(from), toLocal(to));
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
