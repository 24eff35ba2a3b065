/*
 * Turns loosely typed cell values into String, Date, BigDecimal or int, passing values of the
 * target type through unchanged.
 */
package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Conversions of cell values to the types the readers ask for.
 */
public class TypeConversionUtils {

    public static String objToString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    public static Date objToDate(Object obj) {
        if (obj == null || obj instanceof Date) {
            // The cast lets null return null.
            return (Date) obj;
        }
        if (obj instanceof Number) {
            // A number is read as epoch milliseconds.
            return new Date(((Number) obj).longValue());
        }
        // OLAP date text is tried first, then D.toDate.
        Date date = OlapDateUtils.olapDateToDate(obj.toString());
        return date != null ? date : D.toDate(obj.toString());
    }

    public static BigDecimal objToBigDecimal(Object obj) {
        if (obj == null || obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        String text = obj.toString().trim();
        // Whitespace-only text gives null. Other non-numeric text throws NumberFormatException.
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static int objToInt(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        // Numbers and text both truncate: 3.7 and "12.9" give 3 and 12. Null gives 0.
        return obj == null ? 0 : new BigDecimal(obj.toString().trim()).intValue();
    }
}
