/*
 * Remembers which SQL statements returned more than 500000 rows by storing a flag under the
 * statement's MD5 in the application cache; isBigDataQuery reports whether the flag is present,
 * and markBigDataQuery clears it after a smaller run.
 */
package kd.epm.epbs.business.relation.storage;

import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

public class ExecuteOptimizer {

    public static final String CACHE_KEY = "epbs#MDQMD5#";
    // 查询超过阈值，则认为是大数据查询
    private static final int QUERY_THRESHOLD = 500000;

    public static boolean isBigDataQuery(String sql) {

        return AppCacheServiceHelper.get(CACHE_KEY + StringUtils.stringToMD5(sql)) != null;
    }

    public static void markBigDataQuery(String sql, int rowCount) {

        String queryMd5 = StringUtils.stringToMD5(sql);
        if (rowCount > QUERY_THRESHOLD) {
            AppCacheServiceHelper.put(CACHE_KEY + queryMd5, "1");
        } else {
            AppCacheServiceHelper.remove(CACHE_KEY + queryMd5);
        }
    }
}
