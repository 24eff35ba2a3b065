package kd.epm.epbs.common.elasticsearch;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 搜索服务工具：索引检查与创建、UTC日期格式
 */
public class ESUtils {

    private static final Log log = LogFactory.getLog(ESUtils.class);

    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Creates the index with the mapping when it does not exist yet.
     */
    public static void checkAndCreateIndex(String index, String mappingJson) {
        ElasticSearchService service = ElasticSearchService.getInstance();
        if (!service.existsIndex(index)) {
            log.info("create search index: " + index);
            service.createIndex(index, mappingJson);
        }
    }

    /**
     * e.g. "2024-05-01T02:00:00.000Z"; null for null.
     */
    public static String formatUTCDateFormat(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * A date field's value as a Date: epoch milliseconds, or ISO-8601 text with an offset or "Z";
     * text without offset is read as UTC, as the search server does. null gives null; other text
     * fails with DateTimeParseException.
     */
    public static Date parseUTCDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.matches("-?\\d+")) {
            return new Date(Long.parseLong(text));
        }
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
        }
    }
}
