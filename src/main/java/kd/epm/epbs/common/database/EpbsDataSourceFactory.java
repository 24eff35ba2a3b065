package kd.epm.epbs.common.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Data sources by route, kept once made when asked to cache.
 */
public class EpbsDataSourceFactory {

    private static final String CLICKHOUSE = "clickhouse";

    private static final Map<String, AbsDataSource> CACHE = new ConcurrentHashMap<>();

    public static AbsDataSource getDataSource(String route, boolean cache) {
        if (cache) {
            return CACHE.computeIfAbsent(route, r -> new RouteDataSource(DBRoute.of(r)));
        }
        return new RouteDataSource(DBRoute.of(route));
    }

    /**
     * The data source of a database link; a link without a route of its own uses the given route.
     */
    public static AbsDataSource getDataSource(String link, String route, boolean cache) {
        String linkRoute = StringUtils.isBlank(link) ? route : link;
        return getDataSource(linkRoute, cache);
    }

    /**
     * Whether the link names a ClickHouse database.
     */
    public static boolean isClickhouse(String link) {
        return link != null && link.toLowerCase().contains(CLICKHOUSE);
    }
}
