/*
 * Date helpers of the diagnosis chat that work in the user's time zone.
 */
package kd.macc.iba.diagnosis.utils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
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
}
