/*
 * Small helpers of the diagnosis chat.
 */
package kd.macc.iba.diagnosis.utils;

import java.util.UUID;

public class CommonUtil {

    /** A new random id without dashes, such as a run id. */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
