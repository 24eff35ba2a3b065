package kd.epm.epbs.common.elasticsearch;

import java.text.SimpleDateFormat;

/**
 * Writes dates of search documents in the local time zone with its offset, e.g.
 * "2024-05-01T10:00:00.000+08:00", an ISO-8601 form a date field reads as one instant.
 */
public class LocalDateFormat extends SimpleDateFormat {

    private static final long serialVersionUID = 1L;

    public LocalDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    }
}
