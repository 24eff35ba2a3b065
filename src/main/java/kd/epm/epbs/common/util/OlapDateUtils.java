package kd.epm.epbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the OLAP server writes them in members and cells: yyyy-MM-dd'T'HH-mm-ss.
 */
public class OlapDateUtils {

    public static final String OLAP_DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

    public static String parseOlapDate(Date date) {
        return date == null ? null : new SimpleDateFormat(OLAP_DATE_FORMAT).format(date);
    }

    /**
     * The text in OLAP form: a text already in OLAP form stays; another date text is converted;
     * text that is no date stays as given.
     */
    public static String getOlapDateString(String text) {
        if (text == null || olapDateToDate(text) != null) {
            return text;
        }
        Date date = D.toDate(text);
        return date == null ? text : parseOlapDate(date);
    }

    /**
     * The value in OLAP form: a date is formatted, other values as their text (see above).
     */
    public static String getOlapDateString(Object value) {
        if (value instanceof Date) {
            return parseOlapDate((Date) value);
        }
        return value == null ? null : getOlapDateString(value.toString());
    }

    /**
     * The date of an OLAP date text; null when the text is not one.
     */
    public static Date olapDateToDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(OLAP_DATE_FORMAT);
            format.setLenient(false);
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The value as a date: a date stays, OLAP text or other date text is read.
     */
    public static Date getDate(Object value) throws ParseException {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString();
        Date date = olapDateToDate(text);
        if (date == null) {
            date = D.toDate(text);
        }
        if (date == null) {
            throw new ParseException("Unparseable date: " + text, 0);
        }
        return date;
    }
}
