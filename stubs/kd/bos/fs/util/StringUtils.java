/*
 * Stand-in for the file service's string helpers (kd.bos.fs.util.StringUtils).
 */
package kd.bos.fs.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
