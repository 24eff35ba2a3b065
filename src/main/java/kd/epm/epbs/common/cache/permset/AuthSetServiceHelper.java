package kd.epm.epbs.common.cache.permset;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The auth sets of each model and app, read once and kept until the model's auth sets change.
 */
public class AuthSetServiceHelper {

    private static final Map<String, AuthSetBeanCache> CACHE = new ConcurrentHashMap<>(16);

    public static AuthSetBeanCache getCache(Long modelId, String appNum) {
        return CACHE.computeIfAbsent(modelId + "|" + appNum, k -> {
            QFilter qf = new QFilter("model_id", "=", modelId);
            qf.and("appnum", "=", appNum);
            return new AuthSetBeanCache(Arrays.asList(BusinessDataServiceHelper.load("epbs_auth_set",
                    "id,authbiz_id,authtype,entryentity.group,entryentity.seq,entryentity.hasperm,entryentity.dimnumber",
                    qf.toArray(), "dseq,entryentity.group,entryentity.seq")));
        });
    }

    /**
     * Drops the cached auth sets of every app of the model.
     */
    public static void clearCache(long modelId) {
        CACHE.keySet().removeIf(k -> k.startsWith(modelId + "|"));
    }
}
