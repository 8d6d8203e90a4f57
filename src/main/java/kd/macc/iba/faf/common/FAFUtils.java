package kd.macc.iba.faf.common;

/**
 * @desc 通用工具
 */
public class FAFUtils {

    /**
     * Hands the object back as the caller's type, unchecked.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }
}
