/*
 * Stand-in for the platform's short unique ids (kd.bos.dataentity.utils.Uuid8): eight random
 * letters and digits.
 */
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public class Uuid8 {

    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateShortUuid() {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
