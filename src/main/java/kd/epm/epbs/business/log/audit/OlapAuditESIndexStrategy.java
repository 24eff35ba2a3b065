package kd.epm.epbs.business.log.audit;

import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 审计日志索引命名策略。
 * Index names come from a format whose arguments are the cube (lower case, as index names must
 * be), the index type name and the month "yyyyMM", so each cube writes one summary and one data
 * index per month. A search covers the months of its time range.
 */
public class OlapAuditESIndexStrategy {

    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");

    /**
     * 索引类型
     */
    public enum AuditIndexType {
        summary, data
    }

    public static String getAuditIndexNameFmt(AppTypeEnum appType) {
        return appType.getAppNum() + "_olap_audit_%1$s_%2$s_%3$s";
    }

    public static String buildSummaryIndexName(String cubeNumber, AppTypeEnum appType) {
        return buildIndexName(cubeNumber, AuditIndexType.summary.name(), getAuditIndexNameFmt(appType),
                YearMonth.now().format(MONTH));
    }

    public static String buildDataIndexName(String cubeNumber, AppTypeEnum appType) {
        return buildIndexName(cubeNumber, AuditIndexType.data.name(), getAuditIndexNameFmt(appType),
                YearMonth.now().format(MONTH));
    }

    /**
     * The indexes a search reads, comma separated: one per month from start to end (end defaults
     * to now). Without a start every month is read through a wildcard. A format without the month
     * argument gives a single name.
     */
    public static String decideSearchIndexName(String cubeId, String typeName, Date startTime, Date endTime,
            String indexNameFmt) {
        if (startTime == null) {
            return buildIndexName(cubeId, typeName, indexNameFmt, "*");
        }
        YearMonth month = toMonth(startTime);
        YearMonth end = endTime == null ? YearMonth.now() : toMonth(endTime);
        Set<String> names = new LinkedHashSet<>(16);
        names.add(buildIndexName(cubeId, typeName, indexNameFmt, month.format(MONTH)));
        while (month.isBefore(end)) {
            month = month.plusMonths(1);
            names.add(buildIndexName(cubeId, typeName, indexNameFmt, month.format(MONTH)));
        }
        return String.join(",", names);
    }

    private static YearMonth toMonth(Date date) {
        return YearMonth.from(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    private static String buildIndexName(String cubeId, String typeName, String indexNameFmt, String month) {
        return String.format(indexNameFmt, cubeId, typeName, month).toLowerCase(Locale.ENGLISH);
    }
}
