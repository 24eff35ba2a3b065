package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates: plain text forms, and OLE automation dates (days since 1899-12-30, the fraction being the
 * time of day) that the OLAP server writes as "/OADate(n)/".
 */
public class DateTimeUtils {

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final long OA_EPOCH_MILLIS = -2209161600000L;

    private static final long DAY_MILLIS = 86400000L;

    private static final Pattern OA_DATE = Pattern.compile("^/?OADate\\((-?[0-9]+(\\.[0-9]+)?)\\)/?$");

    public static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * The date as OLE automation days, read as UTC.
     */
    public static double convertToOADate(Date date) {
        return BigDecimal.valueOf(date.getTime() - OA_EPOCH_MILLIS)
                .divide(BigDecimal.valueOf(DAY_MILLIS), 10, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Whether the text is an OLE automation date: "/OADate(n)/" or a plain number of days.
     */
    public static boolean isOADate(String text) {
        if (text == null) {
            return false;
        }
        return OA_DATE.matcher(text.trim()).matches() || NumberUtil.isBigDecimal(text);
    }

    public static Date parseOADate(String text) throws ParseException {
        String s = text.trim();
        Matcher m = OA_DATE.matcher(s);
        String days = m.matches() ? m.group(1) : s;
        try {
            BigDecimal millis = new BigDecimal(days).multiply(BigDecimal.valueOf(DAY_MILLIS));
            return new Date(OA_EPOCH_MILLIS + millis.setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
        } catch (NumberFormatException e) {
            throw new ParseException("Unparseable OADate: " + text, 0);
        }
    }

    /**
     * "/OADate(n)/" text as UTC text (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'); other text stays.
     */
    public static String formatDateToUTC(String text) {
        if (text == null || !OA_DATE.matcher(text.trim()).matches()) {
            return text;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(parseOADate(text));
        } catch (ParseException e) {
            return text;
        }
    }

    /**
     * Date text in the pattern its shape shows.
     */
    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, D.getDateFormat(text));
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("null date", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }
}
