package kd.epm.epbs.common.util;

/**
 * Values from text or objects; null and blank text give 0.
 */
public class D {

    public static long l(String text) {
        return text == null || text.trim().isEmpty() ? 0L : Long.parseLong(text.trim());
    }

    public static int i(String text) {
        return text == null || text.trim().isEmpty() ? 0 : Integer.parseInt(text.trim());
    }

    public static long l(Object value) {
        return value == null ? 0L : l(value.toString());
    }

    /**
     * The value as text; null gives null.
     */
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Whether the value means yes: true, "true" or "1".
     */
    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }
}
