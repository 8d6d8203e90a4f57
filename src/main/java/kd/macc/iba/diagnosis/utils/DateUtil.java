/*
 * Date helpers of the diagnosis chat that work in the user's time zone.
 */
package kd.macc.iba.diagnosis.utils;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class DateUtil {

    /** The time as ISO text with the user's offset, such as 2025-03-01T09:00:00+08:00; null stays null. */
    public static String toIsoOffsetString(Timestamp time, Long userId) {
        if (time == null) {
            return null;
        }
        return time.toInstant().atZone(UserServiceHelper.getUserTimeZone(userId)).toOffsetDateTime()
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** Reads ISO text with an offset; empty text gives null. */
    public static Date parseIsoOffsetDate(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        return Date.from(OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
    }

    public static LocalDateTime getNowWithUserTimezone(Long userId) {
        return LocalDateTime.now(UserServiceHelper.getUserTimeZone(userId));
    }

    public static LocalDateTime toUserLocalDateTime(Date date, Long userId) {
        return LocalDateTime.ofInstant(date.toInstant(), UserServiceHelper.getUserTimeZone(userId));
    }

    /**
     * The first moment of the year `years` - 1 years before the date's year and the last moment of
     * the date's year: with 1, the date's own year.
     */
    public static Date[] getYearBounds(Date date, int years) {
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate start = LocalDate.of(day.getYear() - years + 1, 1, 1);
        LocalDate end = LocalDate.of(day.getYear(), 12, 31);
        return new Date[]{toDate(start.atStartOfDay()), toDate(end.atTime(LocalTime.MAX))};
    }

    /**
     * The first moment of the month `months` months before the date's month and the last moment of
     * the date's month: with 0, the date's own month.
     */
    public static Date[] getPushForwardMonthStartEnd(Date date, int months) {
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate start = day.withDayOfMonth(1).minusMonths(months);
        LocalDate end = day.withDayOfMonth(day.lengthOfMonth());
        return new Date[]{toDate(start.atStartOfDay()), toDate(end.atTime(LocalTime.MAX))};
    }

    private static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
