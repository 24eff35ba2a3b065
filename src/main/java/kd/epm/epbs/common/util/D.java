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

    public static int i(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? 0 : i(value.toString());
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

    public static double d(String text) {
        return text == null || text.trim().isEmpty() ? 0D : Double.parseDouble(text.trim());
    }

    public static double d(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == null ? 0D : d(value.toString());
    }

    public static java.math.BigDecimal n(String text) {
        return text == null || text.trim().isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(text.trim());
    }

    public static java.math.BigDecimal n(Object value) {
        if (value instanceof java.math.BigDecimal) {
            return (java.math.BigDecimal) value;
        }
        return value == null ? java.math.BigDecimal.ZERO : n(value.toString());
    }

    /**
     * The text as a timestamp, read with the pattern its shape shows; null or blank text gives null.
     */
    public static java.sql.Timestamp t(String text) {
        java.util.Date date = toDate(text);
        return date == null ? null : new java.sql.Timestamp(date.getTime());
    }

    public static java.sql.Timestamp t(Object value) {
        if (value instanceof java.util.Date) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        return value == null ? null : t(value.toString());
    }

    /**
     * The date pattern that fits the text: a date, a date with time, or either with 'T' between.
     */
    public static String getDateFormat(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        String sep = s.contains("/") ? "/" : "-";
        String date = "yyyy" + sep + "MM" + sep + "dd";
        if (s.length() <= 10) {
            return date;
        }
        String joint = s.charAt(10) == 'T' ? "'T'" : " ";
        String time = s.substring(11);
        if (time.contains(".")) {
            return date + joint + "HH:mm:ss.SSS";
        }
        if (time.length() > 5) {
            return date + joint + "HH:mm:ss";
        }
        return date + joint + "HH:mm";
    }

    public static String format(java.util.Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }

    /**
     * The text as a date when it has a date's shape; otherwise null.
     */
    public static java.util.Date toDate(String text) {
        if (text == null || text.trim().length() < 8 || !Character.isDigit(text.trim().charAt(0))) {
            return null;
        }
        String s = text.trim();
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(getDateFormat(s));
            f.setLenient(false);
            return f.parse(s);
        } catch (java.text.ParseException | IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    public static java.math.BigDecimal toBigDecimal(String text, boolean throwError) {
        try {
            return new java.math.BigDecimal(text.trim());
        } catch (RuntimeException e) {
            if (throwError) {
                throw e;
            }
            return null;
        }
    }

    public static Long toLong(String text, boolean throwError) {
        try {
            return Long.valueOf(text.trim());
        } catch (RuntimeException e) {
            if (throwError) {
                throw e;
            }
            return null;
        }
    }

    public static Integer toInteger(String text, boolean throwError) {
        try {
            return Integer.valueOf(text.trim());
        } catch (RuntimeException e) {
            if (throwError) {
                throw e;
            }
            return null;
        }
    }
}
