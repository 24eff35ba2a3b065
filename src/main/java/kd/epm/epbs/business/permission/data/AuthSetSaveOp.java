/*
 * Reconciles the stored epbs_auth_set records of one model and one auth type with a list of
 * AuthBizBean objects, then writes the result. genDys must be called first: it matches each bean
 * to an existing record by authbiz id, rebuilds that record's entry rows, and fills the insert,
 * update and removal collections held in the fields. save then applies those collections inside
 * the callback given to TXUtils.required. It deletes removed records and the data-permission rows
 * tied to dropped group ids, then saves inserts and updates, clears the model's cache and writes
 * an operation log. The collections are never reset, so repeated genDys calls accumulate.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.cache.permset.AuthSetServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.ProjectConstant;
import kd.epm.epbs.common.util.TXUtils;

public class AuthSetSaveOp {

    private long modelId;
    private String appNum;
    /**
     * This auth type is used by the one-argument genDys and to choose the log message in save,
     * even when genDys was called with another type.
     */
    private AuthTypeEnum tempAuthType;
    /**
     * Ids of epbs_auth_set records that save deletes.
     */
    private Set<Long> rmAuthSetIds = new HashSet<>(16);
    /**
     * Group ids whose permission assignments and tree tab rows save deletes; it holds both old
     * groups left unmatched and every group of removed records.
     */
    private Set<Long> rmGroupSetIds = new HashSet<>(16);


    /**
     * Existing records re-enabled by genDys; insertList holds new ones, and both are saved only
     * after the deletions in save.
     */
    private List<DynamicObject> updateList = new ArrayList<>(10);
    private List<DynamicObject> insertList = new ArrayList<>(10);


    public AuthSetSaveOp(long modelId, String appNum, AuthTypeEnum authTypeEnum) {
        this.modelId = modelId;
        this.appNum = appNum;
        this.tempAuthType = authTypeEnum;
    }

    public AuthSetSaveOp genDys(List<AuthBizBean> authBizBeans) {
        return genDys(tempAuthType, authBizBeans);
    }

    /**
     * Existing records whose authbiz id matches no processed bean end up in rmAuthSetIds,
     * including records of beans skipped by the REF_MODEL rule.
     */
    public AuthSetSaveOp genDys(AuthTypeEnum authType, List<AuthBizBean> authBizBeans) {
        QFilter qFilter = new QFilter("authtype", "=", authType.getType() + "");
        qFilter.and("model_id", "=", modelId);
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("epbs_auth_set", qFilter.toArray(), null, -1);
        DynamicObject[] load = BusinessDataServiceHelper.load(objects.toArray(), MetadataServiceHelper.getDataEntityType("epbs_auth_set"));
        // If two records share an authbiz id, the later one in load order is kept in the map and
        // the other is neither updated nor deleted.
        Map<Long, DynamicObject> map = Arrays.stream(load)
                .collect(Collectors.toMap(k -> k.getLong("authbiz_id"), v -> v, (v, v1) -> v1));
        for (int idx = 0; idx < authBizBeans.size(); idx++) {
            AuthBizBean bizBean = authBizBeans.get(idx);
            // 引用表外模型时没有详细安全组，则视为无权限，不创建使用权设置.
            if (!MapUtils.isEmpty(bizBean.getDatas()) || authType.getType() != AuthTypeEnum.REF_MODEL.getType()) {
                // Removing the match from the map marks it as kept; whatever remains after the
                // loop is deleted.
                DynamicObject dy = map.remove(bizBean.getAuthbiz());
                if (dy == null) {
                    dy = BusinessDataServiceHelper.newDynamicObject("epbs_auth_set");
                    dy.set("authtype", authType.getType() + "");
                    dy.set("authbiz", bizBean.getAuthbiz());
                    dy.set("model", modelId);
                    dy.set("appnum", appNum);
                    dy.set("creator", RequestContext.getOrCreate().getCurrUserId());
                    insertList.add(dy);
                } else {
                    dy.set("enable", "1");
                    updateList.add(dy);
                }
                // The record's order follows the bean's position in the list, starting at 0.
                dy.set("dseq", idx);
                //删除或修改旧的分录
                DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
                //根据字段、成员，生成多个组合，用于增加权限组使用
                Map<Long, Set<String>> oldGroups = entryentity.stream()
                        .collect(Collectors.groupingBy(
                                e -> e.getLong("group"),
                                Collectors.mapping(
                                        a -> a.getString("entitynumber") + "#" + a.getString("dimnumber")
                                        , Collectors.toSet()))
                        );
                // All old entry rows are dropped and rebuilt from the bean; the old group contents
                // were captured above so their ids can be reused.
                entryentity.clear();
                //修改或删除未修改的权限组
                Map<Long, AuthSetRowBean> groupDetails = bizBean.getDatas();
                // Entry seq runs across all groups of one record, so two groups with 2 and 3
                // details get seq 0–1 and 2–4.
                int seq = 0;
                for (Map.Entry<Long, AuthSetRowBean> entry : groupDetails.entrySet()) {
                    List<AuthSetDetailBean> datas = entry.getValue().getDetails();
                    Long group = entry.getKey();
                    // An old group is reused when it has the same number of details and contains
                    // every entity#dimension key of the new group. For example, new details A#x
                    // and B#y match an old group {A#x, B#y} and take its id. The matched old group
                    // is removed so no other new group can take it. Without a match the bean's own
                    // group key is kept.
                    for (Iterator<Map.Entry<Long, Set<String>>> iterator = oldGroups.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<Long, Set<String>> oldentry = iterator.next();
                        //若找到旧的组内明细以及一致，就直接使用旧组id
                        if (datas.size() == oldentry.getValue().size() &&
                                datas.stream().allMatch(e ->oldentry.getValue().contains(e.getEntityNumber() + "#" + e.getDimNumber()))) {
                            group = oldentry.getKey();
                            iterator.remove();
                            break;
                        }
                    }
                    for (int j = 0; j < datas.size(); j++) {
                        AuthSetDetailBean setBean = datas.get(j);
                        DynamicObject detail = entryentity.addNew();
                        detail.set("group", group);
                        detail.set("seq", seq++);
                        detail.set("hasperm", entry.getValue().isHasPerm());
                        detail.set("dimnumber", setBean.getDimNumber());
                        detail.set("entitynumber", setBean.getEntityNumber());
                    }
                }
                //清理分录外的，根据组id清理其他相关的数据
                rmGroupSetIds.addAll(oldGroups.keySet());
            }
        }
        // Records not matched by any processed bean are scheduled for deletion together with every
        // group id found in their entries.
        map.values().stream().forEach(a -> {
            rmAuthSetIds.add(a.getLong("id"));
            a.getDynamicObjectCollection("entryentity")
                    .forEach(e -> rmGroupSetIds.add(e.getLong("group")));
        });
        return this;
    }

    /**
     * Applies only what genDys collected; without an earlier genDys call it just clears the cache
     * and writes the log.
     */
    public void save() {
        TXUtils.required(e -> {
            if (!rmAuthSetIds.isEmpty()) {
                DeleteServiceHelper.delete(
                        MetadataServiceHelper.getDataEntityType("epbs_auth_set"),
                        rmAuthSetIds.toArray());

            }
            if (!rmGroupSetIds.isEmpty()) {
                // Cleanup for dropped groups is limited to the permission trees of this app and
                // model; with no trees, nothing is deleted for them.
                Collection<Object>  permTreeIds = AuthSetUtils.getDataPermTreeId(appNum, modelId);
                if (!permTreeIds.isEmpty()) {
                    QFilter qFilter = new QFilter("groupset", "in", rmGroupSetIds);
                    qFilter.and("permtree", "in", permTreeIds);
                    DeleteServiceHelper.delete("epbs_dataperm_assign", qFilter.toArray());

                    // One placeholder is generated per value, so the statement matches the
                    // parameter list: group ids first, then tree ids.
                    String sql = "delete from T_EPBS_DATAPERMTREE_TAB where FGROUPSETID in(%s) and fid in(%s);";
                    String format = String.format(sql,
                            rmGroupSetIds.stream().map(a -> "?").collect(Collectors.joining(",")),
                            permTreeIds.stream().map(a -> "?").collect(Collectors.joining(",")));
                    List<Object> param = new ArrayList<>(rmGroupSetIds);
                    param.addAll(permTreeIds);
                    DB.execute(ProjectConstant.DB_ROUTE, format, param.toArray());

                    // Trees that still have any assignment are removed from the list, so only
                    // trees left with none get ftype updated.
                    QueryServiceHelper.query("epbs_dataperm_assign", "permtree_id", new QFilter("permtree", "in", permTreeIds).toArray())
                            .forEach(dy -> permTreeIds.remove(dy.get("permtree_id")));

                    if(CollectionUtils.isNotEmpty(permTreeIds)){
                        String sql2 = String.format("update t_epbs_datapermtree set ftype='%s' where fid in(%s)"
                                , "2"
                                , permTreeIds.stream().map(a->"?").collect(Collectors.joining(",")));

                        DB.execute(ProjectConstant.DB_ROUTE, sql2, permTreeIds.toArray());
                    }
                }
            }
            if (!insertList.isEmpty()) {
                SaveServiceHelper.save(insertList.toArray(new DynamicObject[0]));
            }
            if (!updateList.isEmpty()) {
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }

            AuthSetServiceHelper.clearCache(modelId);
            // The message depends first on the app number and then on the constructor's auth type,
            // not on a type passed to genDys.
            if (AppTypeEnum.EPDM.getAppNum().equals(appNum)) {
                OperationLogUtil.writeLog(
                        AppTypeEnum.EPBS.getAppNum(),
                        "epbs_auth_set",
                        OperationTypeEnum.SAVE,
                        new MultiLangEnumBridge(
                                "EPM数据管理的使用权设置保存成功。",
                                "AuthSetSaveOp_2",
                                "epm-epbs-business"),
                        appNum);
            } else if (AuthTypeEnum.ADMIN.getType() == tempAuthType.getType()) {
                OperationLogUtil.writeLog(
                        AppTypeEnum.EPBS.getAppNum(),
                        "epbs_auth_set", OperationTypeEnum.SAVE,
                        new MultiLangEnumBridge(
                                "体系“%1$s”的管理权设置保存成功。",
                                "AuthSetSaveOp_3",
                                "epm-epbs-business",
                                new Object[]{ModelCacheHelper.getShowNumber(modelId)}),
                        ModelCacheHelper.getShowNumber(modelId));
            } else {
                OperationLogUtil.writeLog(
                        AppTypeEnum.EPBS.getAppNum(),
                        "epbs_auth_set",
                        OperationTypeEnum.SAVE,
                        new MultiLangEnumBridge(
                                "体系“%1$s”的使用权设置保存成功。",
                                "AuthSetSaveOp_4",
                                "epm-epbs-business",
                                new Object[]{ModelCacheHelper.getShowNumber(modelId)}),
                        ModelCacheHelper.getShowNumber(modelId));
            }
        });
    }


}
