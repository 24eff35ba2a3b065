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
}
