/*
 * Stand-in for the platform's array helpers (kd.bos.dataentity.utils.ArrayUtils).
 */
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    /** A copy of the array with the element appended (a one-element array for a null array). */
    @SuppressWarnings("unchecked")
    public static <T> T[] add(T[] array, T element) {
        Class<?> type = array != null ? array.getClass().getComponentType() : element != null ? element.getClass() : Object.class;
        T[] result = (T[]) java.lang.reflect.Array.newInstance(type, array == null ? 1 : array.length + 1);
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = element;
        return result;
    }

    /** The values of a Long array as longs (null for a null array). */
    public static long[] toPrimitive(Long[] array) {
        if (array == null) {
            return null;
        }
        long[] result = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }

    /** Whether the array holds an element equal to the value (false for a null array). */
    public static boolean contains(Object[] array, Object value) {
        if (array != null) {
            for (Object item : array) {
                if (java.util.Objects.equals(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
