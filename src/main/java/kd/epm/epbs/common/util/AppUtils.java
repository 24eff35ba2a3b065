package kd.epm.epbs.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;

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
}
