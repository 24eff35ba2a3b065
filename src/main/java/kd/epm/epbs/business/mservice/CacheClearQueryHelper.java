/*
 * Clears or reads cached data for maintenance operations, chosen by the opKey, cacheType and
 * cacheKey strings. The "clearappcache" opKey comes first and ignores the other arguments. The
 * data-permission cache has its own branch, where any opKey other than "clear" is a JSON-keyed
 * query. Every other cacheType maps to either the common or the temporary global cache, which is
 * then cleared or queried.
 */
package kd.epm.epbs.business.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.UpgradeServiceHelper;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.CacheTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class CacheClearQueryHelper {

    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(EpbsBizCommonMsServiceImpl.class);

    public static EpbsOperationResult clearCache(String opKey, String cacheType, String cacheKey) {
        log.info(String.format("start clean cache:opKey=%s,cacheType=%s,cacheKey=%s", opKey, cacheType, cacheKey));
        // Clears the app cache, the local data-permission cache and the upgrade helper's cache
        // together, before cacheType is even checked.
        if("clearappcache".equals(opKey)) {
            AppCacheServiceHelper.clear();
            DataPermCacheHelper.clearLocalCache();
            UpgradeServiceHelper.clear();
            return new EpbsOperationResult(true, "clear success!");
        }
        if(StringUtils.isEmpty(cacheType)) {
            return new EpbsOperationResult(false, ResManager.loadKDString("请选择“缓存类型”。", "CacheClearQueryHelper_1", "epm-epbs-business", new Object[0]));
        }
        // Here "clear" with no key empties the whole local permission cache, and "clear" with a
        // key removes only that key.
        if ("datapermCache".equals(cacheType)) {
            if("clear".equals(opKey)) {
                if (StringUtils.isEmpty(cacheKey)) {
                    DataPermCacheHelper.clearLocalCache();
                } else {
                    DataPermCacheHelper.clearLocalCache(cacheKey);
                }
                return new EpbsOperationResult(true, "clear success!");
            }
            // Any opKey other than "clear" reaches this query. A cacheKey that is not JSON, or
            // that has no bizGroupIds array, throws inside the try and gets the format hint back
            // instead of data.
            try {
                JSONObject jsonObject = JSONObject.parseObject(cacheKey);
                Collection<Long> bizGroupIds = jsonObject.getJSONArray("bizGroupIds").stream().map(e -> IDUtils.toLong(e)).collect(Collectors.toList());
                return new EpbsOperationResult(true, null, DataPermCacheHelper.getQueryLocalCacheData(
                        jsonObject.getLong("userId"), jsonObject.getLong("roleId"), jsonObject.getLong("modelId"), bizGroupIds));
            }catch (Exception e) {
                return new EpbsOperationResult(false, "dataperm.key format:{\"userId\":0,\"modelId\":1,\"roleId\":2,\"bizGroupIds\":[2,3]}");
            }
        }

        // Only a cacheType equal to CommonCache, ignoring case, selects the common cache. Any
        // other non-empty value, including a misspelling, falls back to the temporary cache.
        ICache cache;
        if(CacheTypeEnum.CommonCache.name().equalsIgnoreCase(cacheType)) {
            cache = GlobalCacheServiceHelper.getCommonCache();
        } else {
            cache = GlobalCacheServiceHelper.getTemporaryCache();
        }
        if("clear".equals(opKey)) {
            if (StringUtils.isEmpty(cacheKey)) {
                cache.invalidateAll();
            } else {
                // A trailing asterisk means a prefix match: "model_*" invalidates every key that
                // starts with "model_".
                if(cacheKey.endsWith("*")) {
                    cache.invalidateStartsWithKey(cacheKey.substring(0, cacheKey.length() - 1));
                } else {
                    cache.invalidateByKey(cacheKey);
                }
            }
        }
        // A missing entry is still reported as success, with the "no cache content" text returned
        // in place of data.
        if("query".equals(opKey)) {
            if(StringUtils.isEmpty(cacheKey)) {
                return new EpbsOperationResult(false, ResManager.loadKDString("请填写“缓存key值”。", "CacheClearQueryHelper_2", "epm-epbs-business", new Object[0]));
            }
            Object value = cache.getIfPresent(cacheKey);
            if (value == null) {
                return new EpbsOperationResult(true, null, ResManager.loadKDString("无缓存内容。", "CacheClearQueryHelper_3", "epm-epbs-business", new Object[0]));
            }
            return new EpbsOperationResult(true, null, value);
        }
        // Reached after a clear, and also for an unrecognised opKey, which touches no cache but
        // still reports success.
        return new EpbsOperationResult(true, "clear success!");
    }
}
