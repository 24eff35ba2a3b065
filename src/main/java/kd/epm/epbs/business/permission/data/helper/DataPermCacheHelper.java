/*
 * Keeps a process-wide cache of each role's data permission tree items, keyed by role cache keys
 * built from a model id and a group id. Entries are filled from DataPermServiceHelper only when
 * they are absent or older than the role's current version. hitDataPerm walks matched permission
 * sets one at a time and hands each set's items to a callback that can stop the walk; hitRefModel
 * does the same for reference models in a single pass. Lookups that return no data are cached as
 * EmptyDataPermTreeItem markers, so they are not queried again until the role version moves. The
 * remaining methods invalidate, clear or dump cache entries.
 */
package kd.epm.epbs.business.permission.data.helper;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.permission.data.DataPermServiceHelper;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.DataPermFunction;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.EmptyDataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.IDataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.IPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.cache.permset.bean.PermDimItem;
import kd.epm.epbs.common.cache.permset.bean.RefModelItem;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermTreeItem;
import kd.epm.epbs.common.permission.data.context.RoleVersionBean;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.SyncCacheUtil;

public class DataPermCacheHelper {
    public static final Log log = LogFactory.getLog(DataPermCacheHelper.class);

    public final static int MODEL_MAX_SIZE = 16;
    public final static int MODEL_OVER_TIME = 3;
    public final static int MAX_USER_SIZE = 1000;

    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Soft values let the JVM drop entries under memory pressure; at most 1000 entries are kept,
     * and each expires three hours after its last access. The shown methods read with getIfPresent
     * and write with put, so they never call the loader.
     */
    private static volatile LoadingCache<String, IPermTreeItem> dataPermMap = CacheBuilder.newBuilder().softValues()
            .maximumSize(MAX_USER_SIZE).expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS).build(new CacheLoader<String, IPermTreeItem>() {
                @Override
                public IDataPermTreeItem load(String key) {
                    return null;
                }
            });


    public static void hitDataPerm(IPermContext _ctx, Collection<MatchPermSetItem> permDimItems, DataPermFunction<List<DataPermTreeItem>> function) {
        // Maps a role id to the role and to the model ids whose entry was absent or stale; it is
        // reused for each set and cleared at the start of each iteration.
        Map<Long, Tuple<RoleVersionBean, Set<Long>>> expireRole = new HashMap<>(16);
        for (MatchPermSetItem item : permDimItems) {
            expireRole.clear();
            // Capacity is roles times models, the most entries one set can yield: for example, 2
            // roles and 3 models give 6.
            List<DataPermTreeItem> list = new ArrayList<>(_ctx.getRoles().size() * _ctx.getBizModelIds().size());
            Collection<RoleVersionBean> roles = _ctx.getRoles();
            Collection<Long> bizModelIds = _ctx.getBizModelIds();
            for (RoleVersionBean role : roles) {
                for (Long bizModelId : bizModelIds) {


                    IPermTreeItem treeItem = dataPermMap.getIfPresent(role.genCacheKey(bizModelId, item.getItem().getGroupSetId()));
                    // An entry is fresh when its version is at least the role's current version;
                    // an empty marker is fresh but adds nothing to the list.
                    if (treeItem != null && treeItem.getVersion() >= role.getCurVersion()) {
                        if (treeItem instanceof EmptyDataPermTreeItem) {
                            continue;
                        }
                        list.add((DataPermTreeItem) treeItem);
                    } else {
                        // Stale or absent entries are grouped by role, so the single query below
                        // reloads all of them for this set.
                        expireRole.computeIfAbsent(role.getRoleId(), k -> Tuple.create(role, new HashSet<>(2))).item2.add(bizModelId);
                        continue;
                    }

                }

            }

            if (!expireRole.isEmpty()) {
                // 失效的角色id
                Map<String, DataPermTreeItem> dataPermTempMap = DataPermServiceHelper.queryDataPerm(expireRole, item.getItem().getGroupSetId());

                PermDimItem finalItem = item.getItem();
                expireRole.forEach((roleId, tuple) -> {
                    for (Long bizModelId : tuple.item2) {

                        String key = tuple.item1.genCacheKey(bizModelId, finalItem.getGroupSetId());

                        DataPermTreeItem orDefault = dataPermTempMap.get(key);
                        if (orDefault != null) {
                            list.add(orDefault);
                            dataPermMap.put(key, orDefault);
                        } else {
                            // Storing a marker with the role's version means a pair with no data
                            // is skipped on later calls instead of being queried again.
                            dataPermMap.put(key, new EmptyDataPermTreeItem(tuple.item1.getOrCreateVersion()));
                        }
                    }
                });
            }
            // A true return from the callback ends the walk and leaves the remaining sets
            // unvisited.
            if (function.accept(item, list)) {
                return;
            }

        }

    }


    /**
     * Unlike hitDataPerm, this checks every role against every reference item in one pass and
     * calls the callback once, with each model id mapped to its tree items.
     */
    public static void hitRefModel(IPermContext _ctx, List<RefModelItem> items, Function<Map<Long, List<RefModelPermTreeItem>>, Boolean> function) {
        // Extra logging is turned on when the system property db.sql.out equals true, ignoring
        // case.
        boolean islog = Boolean.TRUE.toString().equalsIgnoreCase(System.getProperty("db.sql.out"));
        Map<Long, Tuple<RoleVersionBean, Set<Long>>> expireRole = new HashMap<>(16);
        Map<Long, List<RefModelPermTreeItem>> map = new HashMap<>(16);
        // Keys found fresh are recorded here so the reload below does not overwrite them when
        // another item of the same model expired for the same role.
        Set<String> hitKeys = new HashSet<>(16);


        Collection<RoleVersionBean> roles = _ctx.getRoles();
        for (RoleVersionBean role : roles) {
            for (RefModelItem item : items) {
                IPermTreeItem treeItem = dataPermMap.getIfPresent(role.genCacheKey(item.getModelId(), item.getBizGroupId()));
                if (islog) {
                    log.info(String.format("hitRefModel: IPermTreeItem:%s, key:%s", JSONUtils.toJson(treeItem), role.genCacheKey(item.getModelId(), item.getBizGroupId())));
                }


                if (treeItem != null && treeItem.getVersion() >= role.getCurVersion()) {
                    hitKeys.add(role.genCacheKey(item.getModelId(), item.getBizGroupId()));
                    if (treeItem instanceof EmptyDataPermTreeItem) {
                        // A model with only empty markers still gets an entry, an empty list, so
                        // the callback sees it as checked.
                        map.computeIfAbsent(item.getModelId(), k -> new ArrayList<>(2));
                        continue;
                    }

                    map.computeIfAbsent(item.getModelId(), k -> new ArrayList<>(2)).add((RefModelPermTreeItem) treeItem);
                } else {
                    expireRole.computeIfAbsent(role.getRoleId(), k -> Tuple.create(role, new HashSet<>(2))).item2.add(item.getModelId());
                    continue;
                }
            }

        }

        if (islog) {
            log.info(String.format("hitRefModel: expireRoleSize:%s", expireRole.size()));
        }
        if (!expireRole.isEmpty()) {
            // 失效的角色id
            Map<String, RefModelPermTreeItem> dataPermTempMap = DataPermServiceHelper.queryRefModelPerm(expireRole);

            expireRole.forEach((roleId, tuple) -> {
                for (Long refModelId : tuple.item2) {
                    for (RefModelItem refItem : items) {
                        // Expired roles record model ids only, so every item with that model id is
                        // revisited and fresh keys are skipped through hitKeys. Example: if role R
                        // has (M,G1) fresh and (M,G2) stale, only (M,G2) is reloaded.
                        if (refItem.getModelId() == refModelId.longValue()) {
                            String key = tuple.item1.genCacheKey(refModelId, refItem.getBizGroupId());
                            if (hitKeys.contains(key)) {
                                continue;
                            }

                            RefModelPermTreeItem orDefault = dataPermTempMap.get(key);
                            if (orDefault != null) {
                                map.computeIfAbsent(refModelId, k -> new ArrayList<>(2)).add(orDefault);
                                dataPermMap.put(key, orDefault);
                            } else {
                                map.computeIfAbsent(refItem.getModelId(), k -> new ArrayList<>(2));
                                dataPermMap.put(key, new EmptyDataPermTreeItem(tuple.item1.getOrCreateVersion()));
                            }
                        }
                    }


                }
            });
        }


        // The callback runs only when at least one model has an entry in the map.
        if (!map.isEmpty() && function.apply(map)) {
            return;
        }


    }

    public static void invalidateDataPermCache(Long roleId) {
        // The local cache is not touched directly here; the method updates the shared cache time
        // for the key built from the role's prefix key and the current account id.
        RoleVersionBean roleVersionBean = new RoleVersionBean(roleId, DataPermServiceHelper.getAcctId());
        SyncCacheUtil.updateAppCacheTime("dataperm_cache#" + roleVersionBean.getPrefixKey());
    }


    /**
     * keys 为 null 时清空全部本地缓存，否则只清除指定的 key
     *
     * @param keys
     */
    public static void clearLocalCache(String... keys) {

        // Calling with no arguments passes an empty array rather than null, so it clears nothing.
        if (keys == null) {
            dataPermMap.invalidateAll();
        } else {
            for (String key : keys) {
                dataPermMap.invalidate(key);
            }
        }
    }

    public static String getQueryLocalCacheData(Long userId, Long roleId, Long modelId, Collection<Long> bizGroupIds) {
        // A null userId falls back to the current request's user.
        List<RoleVersionBean> roleVersionBeans = DataPermServiceHelper.queryRoleVersions(userId != null ? userId : RequestContext.get().getCurrUserId());
        Map<String, IPermTreeItem> map = new HashMap<>(16);
        // A positive roleId narrows the dump to that role; zero or a negative value keeps all of
        // the user's roles.
        if (roleId > 0) {
            roleVersionBeans = roleVersionBeans.stream().filter(e -> e.getRoleId() == roleId.longValue()).collect(Collectors.toList());
        }
        roleVersionBeans.forEach(e -> {

            for (Long bizGroupId : bizGroupIds) {
                IPermTreeItem item = dataPermMap.getIfPresent(e.genCacheKey(modelId, bizGroupId));
                // Absent entries are stored as null values, so each requested group still appears
                // in the JSON output.
                map.put(modelId + ":" + bizGroupId, item);
            }
        });

        return JSONUtils.toString(map);
    }
}
