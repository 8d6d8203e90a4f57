/*
 * Date display helpers of the agent side.
 */
package kd.macc.iba.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private DateUtils() {
    }

    /** The date as yyyy-MM-dd HH:mm:ss; empty for null. */
    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
