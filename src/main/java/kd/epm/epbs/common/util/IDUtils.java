package kd.epm.epbs.common.util;

/**
 * Ids are longs; null and 0 both mean "no id".
 */
public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    /**
     * The id a number or numeric text stands for; null and text that is no number (blank, or a
     * tree's root "#") give 0.
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Like toLong, but null and blank text give null.
     */
    public static Long toLong2(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return toLong(value);
    }

    /**
     * The value as text; null gives null.
     */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}
