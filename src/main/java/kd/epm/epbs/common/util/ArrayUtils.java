package kd.epm.epbs.common.util;

public class ArrayUtils {

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * A copy of the array; null gives null.
     */
    public static <T> T[] clone(T[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * A new array with the values inserted before index.
     */
    @SafeVarargs
    public static <T> T[] insert(int index, T[] array, T... values) {
        T[] result = java.util.Arrays.copyOf(array, array.length + values.length);
        System.arraycopy(values, 0, result, index, values.length);
        System.arraycopy(array, index, result, index + values.length, array.length - index);
        return result;
    }
}
