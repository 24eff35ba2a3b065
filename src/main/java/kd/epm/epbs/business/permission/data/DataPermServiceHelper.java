/*
 * Loads a user's data-permission setup and turns it into cache items. Roles come from the groups a
 * user belongs to, and permission trees are found for each role and model. The assignment or
 * classification rows under those trees are then grouped into items keyed by role version, model
 * and group set or auth tab. The grouping loops depend on the sort order each query requests.
 * Switches that turn classification, priority and exclusion on come from parameter settings.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.PermClassTreeItem;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;
import kd.epm.epbs.common.cache.permset.bean.UserDataPerm;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.enums.perm.RefModelPermTypeEnum;
import kd.epm.epbs.common.permission.data.context.RoleVersionBean;

public class DataPermServiceHelper {

    public static final Log log = LogFactory.getLog(DataPermCacheHelper.class);

    /**
     * 判定是否开启分类权限
     */
    public static boolean openPermClass(long modelId) {
        // Reads the boolean parameter for the given model; callers use it to decide whether
        // classification permissions apply.
        return ParamSettingServiceHelper.getBoolean(modelId, "EPM003");
    }

    /**
     * 是否有优先级规则
     */
    public static boolean openPermPriority(long modelId) {
        // True when priority rules are switched on for this model.
        return ParamSettingServiceHelper.getBoolean(modelId, "PermissionPriority");
    }

    /**
     * 是否开启了排除
     */
    public static boolean openExcept(long modelId) {
        return ParamSettingServiceHelper.getBoolean(0L, "EPM005");
    }

    /**
     * 查询人员所有的角色id
     */
    public static Set<Long> queryDataPermRoleIds(PermContext _ctx) {

        // 不同的人可能对应不同的角色
        Set<Long> groupIds = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(_ctx.getUserId());
        Set<Long> allUser = new HashSet<>(groupIds);
        Set<Long> roleIds = new HashSet<>(16);
        // 查询该人所属角色
        QueryServiceHelper.query("epbs_dataperm_roleuser", "user_id,usertype,role_id",
                        new QFilter[]{new QFilter("user_id", "in", allUser)})
                .forEach(dy -> roleIds.add(dy.getLong("role_id")));
        return roleIds;
    }

    /**
     * Returns the raw role-user rows for the user's groups; unlike queryDataPermRoleIds, nothing
     * is deduplicated here.
     */
    private static DynamicObjectCollection queryRole(Long userId) {
        // 不同的人可能对应不同的角色
        Set<Long> groupIds = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(userId);
        Set<Long> allUser = new HashSet<>(groupIds);
        // 查询该人所属角色
        return QueryServiceHelper.query("epbs_dataperm_roleuser", "user_id,usertype,role_id",
                new QFilter[]{new QFilter("user_id", "in", allUser)});
    }

    public static String getAcctId() {
        return CacheKeyUtil.getAcctId();
    }

    /**
     * 获取用户关联的数据权限角色版本信息
     */
    public static List<RoleVersionBean> queryRoleVersions(Long userId) {
        // Cached per thread under a key built from the user id, so repeated calls in one thread
        // reuse the first list. Each role-user row yields one bean, so a role reached through two
        // groups gives two beans; no rows gives an immutable empty list.
        return ThreadCache.get("epbs.datarole&user." + userId, () -> {
            String acctId = getAcctId();
            DynamicObjectCollection dys = queryRole(userId);
            if (!dys.isEmpty()) {
                List<RoleVersionBean> list = new ArrayList<>(dys.size());
                dys.forEach(dy -> list.add(new RoleVersionBean(dy.getLong("role_id"), acctId)));
                return list;
            }
            return Collections.emptyList();
        });
    }

    /**
     * 查角色分配的权限树信息
     */
    private static DynamicObjectCollection queryDataPermTree(Map<Long, Tuple<RoleVersionBean, Set<Long>>> role2BizModelMap) {
        // 只查询角色分配的权限
        QFilter qFilter = new QFilter("role", "in", role2BizModelMap.keySet());
        // Models are the union of every role's model set, so the query does not pair each role
        // with only its own models.
        qFilter.and("model", "in", role2BizModelMap.values()
                .stream()
                .flatMap(e -> e.item2.stream())
                .collect(Collectors.toSet()));
        return QueryServiceHelper.query("epbs_dataperm_tree", "id,model,role_id", new QFilter[]{qFilter});
    }

    /**
     * 查权限分配信息
     */
    private static DynamicObjectCollection queryDataPermAssign(Map<Long, Tuple<RoleVersionBean, Long>> tree2KeyMap, Long groupSetId) {
        QFilter qFilter2 = new QFilter("permtree", "in", tree2KeyMap.keySet());
        qFilter2.and("groupset", "=", groupSetId);

        // The sort by groupset, permtree, id and seq is what the grouping loop in queryDataPerm
        // relies on; without it the rows of one header or tree would be split.
        return QueryServiceHelper.query("epbs_dataperm_assign",
                "id,groupset,permtree,permval,dseq,entryentity.memberid,entryentity.scope,entryentity.dimnumber,entryentity.seq,entryentity.entitynumber"
                , qFilter2.toArray(), "groupset,permtree,id,entryentity.seq");
    }

    public static Map<String, DataPermTreeItem> queryDataPerm(Map<Long, Tuple<RoleVersionBean, Set<Long>>> role2BizModelMap, Long groupSetId) {
        // Maps each permission tree id to its role's version bean and the tree's model; these two
        // parts plus the group set form the cache key.
        Map<Long, Tuple<RoleVersionBean, Long>> tree2KeyMap = new HashMap<>(16);
        // 查询角色分配的数据权限
        queryDataPermTree(role2BizModelMap)
                // 提取数据为已知值
                .forEach(dy -> tree2KeyMap.put(dy.getLong("id"), Tuple.create(role2BizModelMap.get(dy.getLong("role_id")).item1, dy.getLong("model"))));


        Map<String, DataPermTreeItem> resMap = new HashMap<>(16);
        // 查询数据权限分配
        DynamicObjectCollection dys = queryDataPermAssign(tree2KeyMap, groupSetId);


        // Id of the assignment header whose member rows are being collected in list; 0 means no
        // header has been seen yet.
        Long currId = 0L;
        // 用数组 去累积 人员对应的集合维度数据
        List<DataPermMemItem> list = new ArrayList<>(10);
        UserDataPerm userDataPerm = new UserDataPerm();
        long treeId = 0L, groupsetId = 0L;
        int permval = 0;

        // 按 groupset,permtree,id,entryentity.seq 排序
        for (DynamicObject dy : dys) {
            // 按 groupset,permtree,id 分组
            // groupset,permtree 发生变化时，序列化当前读取的数据
            if (treeId != dy.getLong("permtree") || groupsetId != dy.getLong("groupset")) {


                // Skipped on the very first row, when there is nothing to close yet.
                if (currId != 0L) {
                    // 前一条表头
                    // 把表体信息写入 item
                    // 表体信息发生变化时, 先把前面的表体信息加入表头信息
                    userDataPerm.add(permval, new DataPermValueItem("" + currId, list.toArray(new DataPermMemItem[0])));
                    list.clear();

                    // 序列化
                    Tuple<RoleVersionBean, Long> tup = tree2KeyMap.get(treeId);
                    // Stored under the group set passed in, not the group set read from the row.
                    resMap.put(tup.item1.genCacheKey(tup.item2, groupSetId), userDataPerm.gen(tup.item1.getOrCreateVersion()));
                }

                treeId = dy.getLong("permtree");
                groupsetId = dy.getLong("groupset");
            }

            // 表头id 发生变化了，先把前面的信息更新
            if (dy.getLong("id") != currId) {
                if (!list.isEmpty()) {
                    // 前一条表头
                    // 把表体信息写入 item
                    userDataPerm.add(permval, new DataPermValueItem("" + currId, list.toArray(new DataPermMemItem[0])));
                    list.clear();
                }
                currId = dy.getLong("id");
            }
            // Set after both flush checks, so the value used when closing a header is still the
            // one read from that header's own rows.
            permval = dy.getInt("permval");
            // 表体内容的属性定位 sort_by seq 之后，一定是有顺序的
            list.add(new DataPermMemItem(dy.getLong("entryentity.memberid"), dy.getString("entryentity.dimnumber"), dy.getString("entryentity.entitynumber"), dy.getInt("entryentity.scope")));
        }

        // 收尾工作
        if (!list.isEmpty()) {
            userDataPerm.add(permval, new DataPermValueItem("" + currId, list.toArray(new DataPermMemItem[0])));
            list.clear();
        }

        Tuple<RoleVersionBean, Long> tup = tree2KeyMap.get(treeId);
        // tup is null only when no rows were read, since treeId then stays 0.
        if (tup != null) {
            DataPermTreeItem gen = userDataPerm.gen(tup.item1.getOrCreateVersion());
            if (gen != null) {
                resMap.put(tup.item1.genCacheKey(tup.item2, groupSetId), gen);
            }
        }

        return resMap;
    }

    private static DynamicObjectCollection queryDataPermAssign2RefModel(Map<Long, Tuple<RoleVersionBean, Long>> tree2KeyMap) {
        QFilter qFilter2 = new QFilter("permtree", "in", tree2KeyMap.keySet());
        // No group set filter here; rows of all group sets are read and each goes under a key with
        // its own group set.
        return QueryServiceHelper.query("epbs_dataperm_assign",
                "id,groupset,permtree,permval,dseq,textentryentity.datatype,textentryentity.config,textentryentity.seq"
                , qFilter2.toArray(), "id,groupset");
    }

    public static Map<String, RefModelPermTreeItem> queryRefModelPerm(Map<Long, Tuple<RoleVersionBean, Set<Long>>> role2BizModelMap) {
        Map<Long, Tuple<RoleVersionBean, Long>> tree2KeyMap = new HashMap<>(16);
        // 查询角色分配的数据权限
        queryDataPermTree(role2BizModelMap)
                // 提取数据为已知值
                .forEach(dy -> tree2KeyMap.put(dy.getLong("id"), Tuple.create(role2BizModelMap.get(dy.getLong("role_id")).item1, dy.getLong("model"))));

        Map<String, RefModelPermTreeItem> resMap = new HashMap<>(16);
        // 查询数据权限分配
        DynamicObjectCollection dys = queryDataPermAssign2RefModel(tree2KeyMap);

        // 按 id,groupset 排序
        long currId = 0, treeId = 0;
        RefModelPermTreeItem curTreeItem = null;
        for (DynamicObject dy : dys) {
            // 表头id 发生变化了，直接更新对应的字段
            if (currId == 0 || dy.getLong("id") != currId) {
                treeId = dy.getLong("permtree");
                Tuple<RoleVersionBean, Long> tup = tree2KeyMap.get(treeId);
                // Headers whose tree and group set give the same key share one item; the first
                // such header creates it.
                curTreeItem = resMap.computeIfAbsent(tup.item1.genCacheKey(tup.item2, dy.getLong("groupset")), (k) -> new RefModelPermTreeItem(new RefModelPermValItem(), tup.item1.getOrCreateVersion()));
            }

            String dataType = dy.getString("textentryentity.datatype");
            // Each text row sets either the filter string or the field list on the current item;
            // rows with any other data type are ignored.
            if (RefModelPermTypeEnum.QFILTER.getType().equals(dataType)) {
                curTreeItem.getItem().setQfStr(dy.getString("textentryentity.config"));
            } else if (RefModelPermTypeEnum.FIELDS.getType().equals(dataType)) {
                curTreeItem.getItem().setFields(dy.getString("textentryentity.config"));
            }
        }
        return resMap;
    }


    public static Map<String, PermClassTreeItem> queryPermClass(Map<Long, Tuple<RoleVersionBean, List<Long>>> role2BizModelMap) {
        // Same tree lookup as queryDataPermTree, but each role's models come as a list instead of
        // a set.
        QFilter qFilter = new QFilter("role", "in", role2BizModelMap.keySet());
        qFilter.and("model", "in", role2BizModelMap.values()
                .stream()
                .flatMap(e -> e.item2.stream())
                .collect(Collectors.toSet()));

        Map<Long, Tuple<RoleVersionBean, Long>> tree2KeyMap = new HashMap<>(16);
        QueryServiceHelper.query("epbs_dataperm_tree", "id,model,role_id", new QFilter[]{qFilter})
                // 提取数据为已知值
                .forEach(dy -> tree2KeyMap.put(dy.getLong("id"), Tuple.create(role2BizModelMap.get(dy.getLong("role_id")).item1, dy.getLong("model"))));

        Map<String, PermClassTreeItem> resMap = new HashMap<>(16);
        QFilter qFilter2 = new QFilter("permtree", "in", tree2KeyMap.keySet());
        // Sorted by permtree so the loop can group classification rows tree by tree.
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_permclass_data", "id,permtree,permval,dseq,permclass", qFilter2.toArray(), "permtree");

        long treeId = 0;
        // Placeholder until the first row; it is replaced when the first tree starts and is never
        // stored while empty.
        PermClassTreeItem permClassTreeItem = new PermClassTreeItem(0L);
        Tuple<RoleVersionBean, Long> tup = null;
        for (DynamicObject dy : dys) {
            if (treeId != dy.getLong("permtree")) {
                if (treeId != 0L) {
                    // The third key part is the classification tab's business id, so these items
                    // do not collide with group-set keyed items.
                    resMap.put(tup.item1.genCacheKey(tup.item2, AuthTypeTabEnum.PERM_CLASS.getBizId()), permClassTreeItem);
                }
                treeId = dy.getLong("permtree");
                tup = tree2KeyMap.get(treeId);
                permClassTreeItem = new PermClassTreeItem(tup.item1.getOrCreateVersion());
            }
            permClassTreeItem.addRecordRow(dy.getLong("permclass"), dy.getInt("permval"));
        }

        // Stores the last tree; nothing is stored when no rows were read.
        if (tup != null && !permClassTreeItem.getData().isEmpty()) {
            resMap.put(tup.item1.genCacheKey(tup.item2, AuthTypeTabEnum.PERM_CLASS.getBizId()), permClassTreeItem);
        }
        return resMap;
    }


    /**
     * 查分类的实体信息
     */
    public static long queryPermClassEntity(long modelId, String entityNumber, long entityId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entitynumber", "=", entityNumber);
        qFilter.and("entityid", "=", entityId);
        // Returns the first matching classification id, or 0 when the model, entity number and
        // entity id match no row.
        return QueryServiceHelper.query("epbs_permclass_entity", "permclass", qFilter.toArray())
                .stream()
                .map(e -> e.getLong("permclass"))
                .findFirst()
                .orElseGet(() -> 0L);
    }

}
