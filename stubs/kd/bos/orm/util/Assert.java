/*
 * Stand-in for the platform's argument checks (kd.bos.orm.util.Assert).
 */
package kd.bos.orm.util;

public class Assert {

    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
