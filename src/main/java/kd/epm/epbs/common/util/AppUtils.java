package kd.epm.epbs.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class AppUtils {

    private static final String APP_NUMS_KEY = "epbs|appnums";

    /**
     * Seconds the list of applications is cached.
     */
    private static final int APP_NUMS_TIMEOUT = 3600;

    /**
     * Numbers of the applications deployed on the platform, cached for an hour.
     */
    public static Set<String> getAppNumsCache() {
        String appNums = AppCacheServiceHelper.getOrLoad(APP_NUMS_KEY, APP_NUMS_TIMEOUT, () ->
                QueryServiceHelper.query("bos_appinfo", "number", new QFilter[0]).stream()
                        .map(app -> app.getString("number"))
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.joining(",")));
        if (StringUtils.isEmpty(appNums)) {
            return Collections.emptySet();
        }
        return new LinkedHashSet<>(Arrays.asList(appNums.split(",")));
    }

    /**
     * The app types of the suite (epbs_apptype), read once per thread.
     */
    public static AppCache getAppCache() {
        return ThreadCache.get("epbs|apptypes", () -> {
            Map<Long, String> apps = new HashMap<>(16);
            QueryServiceHelper.query("epbs_apptype", "id,appnum", new QFilter[0])
                    .forEach(app -> apps.put(app.getLong("id"), app.getString("appnum")));
            return new AppCache(apps);
        });
    }

    /**
     * The application whose shared settings serve the given one: the budget applications share
     * those of the budget models, the consolidation applications those of consolidation; any other
     * application has its own.
     */
    public static AppTypeEnum getCommonAppNum(String appNum) {
        if (AppTypeEnum.isEbApp(appNum)) {
            return AppTypeEnum.BGMD;
        }
        if (AppTypeEnum.isCMApp(appNum)) {
            return AppTypeEnum.CM;
        }
        return AppTypeEnum.getEnumByAppnum(appNum);
    }

    /**
     * App types by id.
     */
    public static class AppCache {

        private final Map<Long, String> app;

        AppCache(Map<Long, String> app) {
            this.app = app;
        }

        /**
         * App numbers by app type id.
         */
        public Map<Long, String> getApp() {
            return app;
        }
    }
}
