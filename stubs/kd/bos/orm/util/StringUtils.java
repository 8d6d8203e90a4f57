/*
 * Stand-in for the platform's ORM string helpers (kd.bos.orm.util.StringUtils).
 */
package kd.bos.orm.util;

public class StringUtils {

    /** True for null or a value whose text is empty. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    /** True when the text holds a character that is not white space. */
    public static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
