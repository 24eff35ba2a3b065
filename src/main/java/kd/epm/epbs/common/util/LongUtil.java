package kd.epm.epbs.common.util;

/**
 * Longs from text.
 */
public class LongUtil {

    /**
     * The number the text stands for; null and blank text give null.
     */
    public static Long toLong(String text) {
        return text == null || text.trim().isEmpty() ? null : Long.valueOf(text.trim());
    }

    /**
     * The value as a long: a number's long value, or the number its text stands for; null gives
     * null.
     */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : toLong(value.toString());
    }

    /**
     * Whether the id is set: not null and above 0.
     */
    public static boolean isvalidLong(Long value) {
        return value != null && value > 0L;
    }

    public static boolean isvalidLong(String text) {
        try {
            return text != null && Long.parseLong(text.trim()) > 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
