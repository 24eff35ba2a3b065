/*
 * Keeps intercompany members in step with entity dimension members. Each entity member flagged as
 * an inner organization gets a member with the same number under the "_IC" root node of every view
 * whose refentityviewgp points at the entity's view group. Members without the flag are disabled
 * there by number. The public entry points gather the entity members and the referencing views,
 * and all of them end in the four-argument createInnerMember. That method works in chunks of 5000
 * and uses a per-thread cache of each view's root node and its highest dseq per level. Afterwards
 * the member caches are invalidated, and outside imports the OLAP base is refreshed once per view
 * group.
 */
package kd.epm.epbs.business.model.member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.dimension.NoShareDimMemberSaveServiceHelper;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.UserUtils;

public class ICMemberServiceHelper {
    /**
     * Marks every member of an entity view group as an inner organization, then builds its
     * intercompany members. It returns at once when the group's dimension is not an Entity
     * dimension.
     */
    public static void createInnerMemberWhenViewGpIsConsolidation(EpbsModelCache modelCache, long entityViewGpId) {
        DimTypeBean entityDimType = modelCache.getDimTypeByDimensionId(modelCache.getViewById(entityViewGpId).getDimensionId());
        if (entityDimType.getDimTypeEnum() != DimTypeEnum.Entity) {
            return;
        }
        List<Object> params = new ArrayList<>(10);
        //不是内部公司的需要更新是内部公司
        DynamicObject[] entityMembers = getEntityMemberDys(modelCache, entityViewGpId);
        for (DynamicObject entityMember : entityMembers) {
            entityMember.set("member.isinnerorg", true);
            params.add(entityMember.getLong("member_id"));
        }
        if (!params.isEmpty()) {
            // The flag is written straight to the base member table in chunks of 1000 ids. For
            // that reason the entity cache of the base member model is cleared and the dimension's
            // member cache is invalidated afterwards.
            BatchProcessHelper.batchConsume(params, 1000, e -> {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("update ").append(entityDimType.getBaseMemberTable())
                        .append("  set fisinnerorg = '1'")
                        .append(",fmodifytime = ?", TimeServiceHelper.now())
                        .append(" where ").appendIn("fid", e);
                DB.execute(modelCache.getAppDBRoute(), sqlBuilder);
            });
            //清理
            DynamicObjectUtils.clearEntityCache(entityDimType.getBaseMemberModel());
            // 新增成员更新集市
            EpbsMemberCacheHelper.invalidate(modelCache.getModel().getId(), modelCache.getViewById(entityViewGpId).getDimensionId(), true);
        }

        //保存内部公司标识
        SaveServiceHelper.save(entityMembers);

        // Every view whose refentityviewgp is this group takes the members; if no view refers to
        // the group, createInnerMember returns without work.
        DynamicObjectCollection icViewDys = getIcViewDys(modelCache, entityViewGpId);
        createInnerMember(modelCache, icViewDys, Arrays.asList(entityMembers));

    }


    /**
     * Handles one intercompany view after it is saved. When the view refers to an entity view
     * group (refentityviewgp not 0), every member of that group is synced into this view only.
     */
    public static void createInnerMemberWhenIcViewSave(EpbsModelCache modelCache, long icViewId) {
        QFilter qFilter = new QFilter("id", "=", icViewId);
        DynamicObjectCollection icViewDys = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_struct_view"), "id,dimension,refentityviewgp", qFilter.toArray());
        if (!icViewDys.isEmpty()) {
            long refEntityViewGpId = icViewDys.get(0).getLong("refentityviewgp");
            if (refEntityViewGpId != 0) {
                DynamicObject[] entityMembers = getEntityMemberDys(modelCache, refEntityViewGpId);
                createInnerMember(modelCache, icViewDys, Arrays.asList(entityMembers));
            }
        }

    }


    /**
     * 实体的成员增删改触发生成内部核算成员，先更新isinnerorg字段
     *
     * @param modelCache     模型缓存
     * @param dimType        维度
     * @param entityViewGpId 视图id
     * @param entityMembers  实体成员
     */
    public static void createInnerMember(EpbsModelCache modelCache, DimTypeBean dimType, long entityViewGpId, List<DynamicObject> entityMembers) {
        // Delegates with isImport false, so the OLAP base is refreshed after the sync.
        createInnerMember(modelCache, dimType, entityViewGpId, entityMembers, false);
    }

    public static void createInnerMember(EpbsModelCache modelCache, DimTypeBean dimType, long entityViewGpId, List<DynamicObject> entityMembers, boolean isImport) {
        if (dimType.getDimTypeEnum() != DimTypeEnum.Entity) {
            return;
        }
        // The core reads the flag through "member.isinnerorg", so the member's own isinnerorg
        // value is copied there first. A member whose flag is false ends up disabled in the
        // intercompany views.
        for (DynamicObject dynamicObject : entityMembers) {
            dynamicObject.set("member.isinnerorg", dynamicObject.get("isinnerorg"));
        }
        // The referencing views are kept in ThreadCache under a key made from the entity view
        // group id, so repeated calls in one thread query them only once.
        DynamicObjectCollection icViewDys = (DynamicObjectCollection) ThreadCache.get("createInnerMember" + entityViewGpId,
                () -> getIcViewDys(modelCache, entityViewGpId));

        createInnerMember(modelCache, icViewDys, entityMembers, isImport);

    }


    /**
     * 创建内部公司核算成员
     *
     * @param modelCache 模型缓存
     * @param icViewDys  内部归集视图
     * @param entityMembers 实体成员
     */
    protected static void createInnerMember(EpbsModelCache modelCache, DynamicObjectCollection icViewDys, List<DynamicObject> entityMembers) {
        // Delegates with isImport false.
        createInnerMember(modelCache, icViewDys, entityMembers, false);
    }

    /**
     * For each intercompany view id, returns a map from tree level to the highest dseq at that
     * level, paired with the view's root node, whose number is the view number plus "_IC".
     */
    @SuppressWarnings("unchecked")
    protected static Pair<Map<Long, Map<Integer, Integer>>, Map<Long, DynamicObject>> getViewDseqMapAndInnerMemberMap(EpbsModelCache modelCache, DynamicObjectCollection icViewDys) {
        // The cache key is built from the view ids, so calls in one thread for the same views share
        // the maps. The dseq maps are mutated when members are added, so the running
        // maximum carries across batches and calls.
        String cacheKey = "createInnerMember_viewDseqMap" + icViewDys.stream().map(o -> o.getLong("id")).sorted().collect(Collectors.toList());
        return (Pair<Map<Long, Map<Integer, Integer>>, Map<Long, DynamicObject>>) ThreadCache.get(cacheKey, () -> {
            // 查询该归集视图下的所有节点的dseq, level等信息,并初始化viewlevelDseqMap，后续新增节点使用dseq + 1
            Map<Long, Map<Integer, Integer>> viewDseqMap = new HashMap<>(icViewDys.size());
            Map<Long, DynamicObject> innerMemberMap = new HashMap<>(16);
            for (DynamicObject icViewDy : icViewDys) {
                long viewId = icViewDy.getLong("id");
                ViewBean view = modelCache.getViewById(viewId);
                DimTypeBean dimType = modelCache.getDimTypeByDimensionId(view.getDimensionId());
                // 内部归集根节点
                DynamicObject root = QueryServiceHelper.queryOne(dimType.getMemberTreemodel(), "id,model,dimension,longnumber,level",
                        new QFilter("view", "=", viewId).and("number", "=", view.getNumber() + "_IC").toArray());

                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(dimType.getMemberTreemodel(), "level,dseq",
                        new QFilter("view", "=", viewId).toArray());
                Map<Integer, Integer> dseqMap = new HashMap<>(16);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // Only the maximum per level is kept. For example, rows (level 2, dseq 4), (2,
                    // 9) and (3, 1) give {2=9, 3=1}.
                    dseqMap.merge(dynamicObject.getInt("level"), dynamicObject.getInt("dseq"), Math::max);
                }
                viewDseqMap.put(viewId, dseqMap);
                // If no "_IC" root exists, root is null and computeIfAbsent stores nothing for a
                // null result. The view is then missing from innerMemberMap and the core skips it.
                innerMemberMap.computeIfAbsent(viewId, k -> root);

            }
            return new Pair<>(viewDseqMap, innerMemberMap);
        });
    }

    /**
     * 创建内部公司核算成员
     *
     * @param modelCache     模型缓存
     * @param icViewDys icViewDys
     * @param entityMembers 实体成员
     */
    @SuppressWarnings("unchecked")
    protected static void createInnerMember(EpbsModelCache modelCache,
                                            DynamicObjectCollection icViewDys,
                                            List<DynamicObject> entityMembers,
                                            boolean isImport) {
        // With no referencing views there is nothing to create or disable.
        if (CollectionUtils.isEmpty(icViewDys)) {
            return;
        }
        // 查询该归集视图下的所有节点的dseq, level等信息,并初始化viewlevelDseqMap，后续新增节点使用dseq + 1
        // 内部归集根节点
        Pair<Map<Long, Map<Integer, Integer>>, Map<Long, DynamicObject>> tuple = getViewDseqMapAndInnerMemberMap(modelCache, icViewDys);
        Long modelId = modelCache.getModel().getId();
        if (!icViewDys.isEmpty()) {
            // Entity members are handled in chunks of 5000, and each chunk loads, creates, saves
            // and disables on its own. The dseq maps in the cached tuple carry over between
            // chunks, so new dseq values keep rising.
            BatchProcessHelper.batchConsume(entityMembers, 5000, e -> {
                // Members are split by number. Flagged ones go into an insertion-ordered map,
                // where a duplicate number keeps the last member; the others go into a set of
                // numbers to disable.
                Map<String, DynamicObject> isinnerorgMemberMap = new LinkedHashMap<>(e.size());
                Set<String> notInnerNumbers = new HashSet<>(10);
                for (DynamicObject entityMember : e) {
                    if (entityMember.getBoolean("member.isinnerorg")) {
                        isinnerorgMemberMap.put(entityMember.getString("number"), entityMember);
                    } else {
                        notInnerNumbers.add(entityMember.getString("number"));
                    }
                }
                Set<Long> icViewIdSet = icViewDys.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());

                QFilter qFilter = new QFilter("view", "in", icViewIdSet)
                        .and(new QFilter("number", "in", isinnerorgMemberMap.keySet()));

                // The member tree model of the first view's dimension type is used for loading,
                // creating and saving in every view of the chunk.
                DimTypeBean dimType = modelCache.getDimTypeByDimensionId(icViewDys.get(0).getLong("dimension"));

                // Only existing intercompany members whose number matches a flagged entity member
                // are loaded. Grouping them by view_id lets each view be matched by number below.
                DynamicObject[] icMembers = BusinessDataServiceHelper.load(dimType.getMemberTreemodel(),
                        "id,number,enable,shownumber,name,shortname,member_id,view_id,modifytime", qFilter.toArray());

                Map<Long, List<DynamicObject>> icMemberGroup = Arrays.stream(icMembers).collect(Collectors.groupingBy(o -> o.getLong("view_id")));

                List<Long> dimensionIds = new ArrayList<>(10);

                Date now = TimeServiceHelper.now();
                for (Long icViewId : icViewIdSet) {
                    ViewBean view = modelCache.getViewById(icViewId);
                    long icDimensionId = modelCache.getViewById(icViewId).getDimensionId();
                    dimensionIds.add(icDimensionId);

                    Map<Integer, Integer> dseqMap = tuple.p1.get(icViewId);
                    DynamicObject innerMember = tuple.p2.get(icViewId);
                    // A view without an "_IC" root gets neither new nor updated members, though
                    // the disabling step after this loop still covers it.
                    if (innerMember == null) {
                        // 不存在对应的根节点，则不能修改或者新增
                        continue;
                    }
                    List<DynamicObject> newMemberList = new ArrayList<>(10);


                    // computeIfAbsent gives a view with no existing matches an empty list, so the
                    // save at the end of this loop always receives a list.
                    List<DynamicObject> icMemberList = icMemberGroup.computeIfAbsent(icViewId, k -> new ArrayList<>(10));

                    // If a view holds the same number twice, the first loaded member is kept.
                    Map<String, DynamicObject> icMemberMap = icMemberList.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o, (o1, o2) -> o1));

                    long parentId = innerMember.getLong("id");
                    String parentLongNumber = innerMember.getString("longnumber");
                    int parentLevel = innerMember.getInt("level");

                    for (Map.Entry<String, DynamicObject> entry : isinnerorgMemberMap.entrySet()) {
                        DynamicObject icMember = icMemberMap.get(entry.getKey());
                        DynamicObject entityMember = entry.getValue();

                        // A number with no match becomes a new leaf directly under the root: one
                        // level below it, with a longnumber formed from the root's longnumber and
                        // the number, joined by "!".
                        if (icMember == null) {
                            //新增
                            icMember = DynamicObjectUtils.newDynamicObject(dimType.getMemberTreemodel());
                            String number = entityMember.getString("number");
                            icMember.set("number", number);
                            icMember.set("aggoprt", AggoprtEnum.ADD.getValue());
                            icMember.set("storagetype", MemberStorageTypeEnum.STORED.getValue());
                            //维度
                            icMember.set("dimension_id", icDimensionId);
                            icMember.set("dimension", icDimensionId);
                            //父id
                            icMember.set("parent", parentId);
                            icMember.set("parent_id", parentId);
                            //视图
                            icMember.set("view", icViewId);
                            icMember.set("view_id", icViewId);
                            //视图组
                            icMember.set("viewgp", view.getGroupId());
                            icMember.set("viewgp_id", view.getGroupId());
                            icMember.set("reftype", MemberRefTypeEnum.ADDNEW.getValue());
                            icMember.set("isleaf", true);


                            String longnumber = parentLongNumber + "!" + number;
                            // For example, a parent longnumber "A!B" and number "C01" give
                            // "A!B!C01". A result longer than 2000 characters aborts the whole
                            // call with KDBizException.
                            if (longnumber.length() > 2000) {
                                throw new KDBizException(String.format(ResManager.loadKDString("长编码“%s”长度超过2000个字符，请检查层级是否过多。", "ICMemberServiceHelper_1", "epm-epbs-business", new Object[0]), longnumber));
                            }
                            icMember.set("longnumber", longnumber);

                            int level = parentLevel + 1;
                            icMember.set("level", level);
                            if (dseqMap != null) {
                                // 设置该节点的dseq
                                int nextSeq = dseqMap.compute(level, (k, v) -> v != null ? v + 1 : 1);
                                icMember.set("dseq", nextSeq);
                            }
                            icMember.set("model", modelId);
                            icMember.set("model_id", modelId);

                            newMemberList.add(icMember);
                        }
                        //更新
                        icMember.set("enable", entityMember.get("enable"));
                        icMember.set("shownumber", entityMember.get("shownumber"));
                        icMember.set("name", entityMember.get("name"));
                        icMember.set("shortname", entityMember.get("shortname"));
                        // 记录更新时间
                        icMember.set("modifytime", now);

                    }
                    if (!newMemberList.isEmpty()) {
                        NoShareDimMemberSaveServiceHelper.saveMembers(dimType, newMemberList);

                        // 修改上级名下是否有叶子：名下有下级，要把上级的isleaf=false
                        DB.execute(modelCache.getAppDBRoute(), "update " + dimType.getMemberTreeTable() + " set fisleaf='0' where fid = " + parentId);

                    }

                    // Saves the existing members changed above; the new ones were already saved
                    // through newMemberList.
                    NoShareDimMemberSaveServiceHelper.saveMembers(dimType, icMemberList);

                    // Both lists are emptied after saving. icMemberList is the same list held in
                    // icMemberGroup, so that map entry is emptied too.
                    newMemberList.clear();
                    icMemberList.clear();
                }
                isinnerorgMemberMap.clear();
                // 禁用
                enableIcMember(modelCache, dimType, icViewIdSet, new ArrayList<>(notInnerNumbers));

                // A dimension shared by several views is invalidated once per view, since
                // dimensionIds keeps duplicates.
                for (Long dimensionId : dimensionIds) {
                    // 增删成员更新集市
                    EpbsMemberCacheHelper.invalidate(modelId, dimensionId);
                }

            });

            // Outside imports, after all chunks, the member cache and OLAP base are refreshed once
            // per view group; groupIdSet.add returns false for a group already handled.
            if (!isImport) {
                Set<Long> groupIdSet = new HashSet<>(16);
                for (DynamicObject icViewDy : icViewDys) {
                    ViewBean viewById = modelCache.getViewById(icViewDy.getLong("id"));
                    if (groupIdSet.add(viewById.getGroupId())) {
                        // 避免重复维度
                        EpbsMemberCacheHelper.invalidate(modelId, viewById.getDimensionId());
                        // 更新olap
                        BizModelInitHelper.updateOLAPBase(modelId, viewById.getDimensionId(), viewById.getGroupId());
                    }
                }
            }
        }
    }

    /**
     * Sets fenable to '0' through direct SQL for the given numbers in the given views, stamping
     * the modify time and current user, then clears the tree model's entity cache. An empty number
     * list does nothing.
     */
    private static void enableIcMember(EpbsModelCache modelCache, DimTypeBean dimType, Set<Long> icViewIdSet, List<String> numbers) {
        if (!numbers.isEmpty()) {
            Long userId = UserUtils.getUserId();
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update ").append(dimType.getMemberTreeTable())
                    .append(" set fenable = '0'")
                    .append(",fmodifytime = ?", TimeServiceHelper.now()).append(",fmodifierid = ?", userId)
                    .appendIn(" where fviewid", icViewIdSet.toArray())
                    .append(" and ")
                    .appendIn("fnumber", numbers.toArray());
            DB.execute(modelCache.getAppDBRoute(), sqlBuilder);
            DynamicObjectUtils.clearEntityCache(dimType.getMemberTreemodel());
        }
    }

    /**
     * Loads every member of the entity view group with the fields the sync copies, including its
     * member reference.
     */
    private static DynamicObject[] getEntityMemberDys(EpbsModelCache modelCache, long entityViewGpId) {
        DimTypeBean entityDimType = modelCache.getDimTypeByDimensionId(modelCache.getViewById(entityViewGpId).getDimensionId());
        QFilter entityMemberqFilter = new QFilter("viewgp", "=", entityViewGpId);
        return BusinessDataServiceHelper.load(entityDimType.getMemberTreemodel(), "id,number,shownumber,name,shortname,member,enable", entityMemberqFilter.toArray());
    }

    /**
     * Finds the views whose refentityviewgp is the given entity view group, reading only id and
     * dimension.
     */
    private static DynamicObjectCollection getIcViewDys(EpbsModelCache modelCache, long entityViewGpId) {
        //查询归集视图
        QFilter qFilter = new QFilter("refentityviewgp", "=", entityViewGpId);
        return QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_struct_view"), "id,dimension", qFilter.toArray());
    }

    /**
     * 删除实体维度成员，内部核算成员禁用
     *
     * @param modelCache     模型缓存
     * @param dimType        维度
     * @param entityViewGpId 视图组id
     * @param numbers        成员编码
     */
    public static void enableIcMemberWhenEntityDelete(EpbsModelCache modelCache, DimTypeBean dimType, long entityViewGpId, List<String> numbers) {
        // Works on Entity dimensions only. Members deleted from the entity group are disabled by
        // number in every referencing view, using the dimension type of the first view, and then
        // each view's dimension cache is invalidated.
        if (dimType.getDimTypeEnum() != DimTypeEnum.Entity) {
            return;
        }
        if (CollectionUtils.isEmpty(numbers)) {
            return;
        }
        //查询归集视图
        DynamicObjectCollection icViewDys = getIcViewDys(modelCache, entityViewGpId);

        if (!icViewDys.isEmpty()) {

            Set<Long> icViewIdSet = icViewDys.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());

            enableIcMember(modelCache, modelCache.getDimensionByViewId(icViewDys.get(0).getLong("id")).getDimType(), icViewIdSet, numbers);

            for (DynamicObject icViewDy : icViewDys) {
                // 增删成员更新集市
                EpbsMemberCacheHelper.invalidate(modelCache.getModel().getId(), icViewDy.getLong("dimension"));
            }
        }
    }


}
