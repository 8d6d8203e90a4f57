/*
 * Date helpers of faf. Only what the callers in the build use so far: stringParseDate reads the
 * report dates the market data service sends (yyyy-MM-dd).
 */
package kd.macc.iba.faf.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

public class DateUtil {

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
