/*
 * The first number written in a trigger range such as "[200万, +∞)" or "(-∞, 35%)": "200", "35"; a
 * range with no number, as "(-∞, +∞)", is answered as written.
 */
package kd.macc.iba.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractFirstNumberHelper {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private ExtractFirstNumberHelper() {
    }

    public static String parseRange(String range) {
        Matcher matcher = NUMBER.matcher(range);
        return matcher.find() ? matcher.group() : range;
    }
}
