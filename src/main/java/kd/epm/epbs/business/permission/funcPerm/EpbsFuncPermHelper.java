/*
 * Upgrades and assigns function and role permissions for model administrators. The items an app
 * registers, from getPermItems, are compared with what a role holds in the role-permission tables,
 * whose query shape depends on isRolePermTableNew. The difference is then revoked or granted
 * through PermissionServiceHelper. Other methods bind users or user groups to a role under both
 * the model dimension and bos_org, delete all permission rows tied to given models, and test the
 * current user's access. The two methods that write permission rows directly clear the whole
 * CacheMrg cache afterwards.
 */
package kd.epm.epbs.business.permission.funcPerm;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.permission.admin.ModelAdminAssignBean;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.bean.IAppType;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.configuration.register.PermItemListRegister;
import kd.epm.epbs.common.configuration.register.PropRegisterFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.enums.PermCtrlTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

@ApiTest(value = "功能权限辅助类（角色|权限项升级）",feature = ApiTestFeatureEnum.PERMISSION)
public class EpbsFuncPermHelper {

    /**
     * Compared against an entity's permission control dimension, and used as the dimtype when
     * deleting user data-permission rows of a model.
     */
    public static final String DIM_EPBS_MODEL = "DIM_EPBS_MODEL";

    public static final String DIM_EPBS_MODEL_ID ="3Y7TLY6RBS2M";

    /**
     * Dimension type stored on user-group-role and user-role rows for model isolation; assignments
     * apply it alongside bos_org.
     */
    public static final String DIM_EPBS_MODEL_MAPPING ="epbs_model";

    /**
     * Role that roleAssignUserWithEpbs, roleAssignUserGroupWithEpbs and
     * upgradeModelRolePermItemWithEPBS act on.
     */
    public static final String MODEL_ADMIN_ROLE_ID = "3VK4H5=JCWAD";


    /**
     * 判断角色权限表是否为新表
     * @return
     */
    public static Boolean isRolePermTableNew(){
        // Probes column metadata: a row exists only when t_perm_rolepermdetial has its own froleid
        // column, and ResultSet::next turns that into true or false without reading further.
        String existSql = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_perm_rolepermdetial' AND KSQL_COL_NAME IN ('froleid')";

        return DB.query(DBRoute.basedata,existSql, ResultSet::next);
    }


    /**
     * 升级模型管理员权限
     */
    public static void upgradeModelRolePermItemWithEPBS(){
        upgradeModelRolePermItem(AppTypeEnum.EPBS, MODEL_ADMIN_ROLE_ID);
    }


    /**
     * 升级模型管理员权限
     * @param appTypeEnum
     * @param roleId
     */
    @ApiTestMethod(value="升级角色权限项", test=false)
    public static void upgradeModelRolePermItem(@ApiTestParam("应用类型")IAppType appTypeEnum,
                                               @ApiTestParam("角色ID")String roleId){
        // getPermItems builds a fresh mutable map on each call, which matters because the
        // three-argument overload removes entries from it.
        upgradeModelRolePermItem(appTypeEnum, roleId, getPermItems(appTypeEnum));
    }

    /**
     * 升级模型管理员权限
     * @param appTypeEnum
     * @param roleId
     */
    @ApiTestMethod(value="升级角色权限项", test=false)
    public static void upgradeModelRolePermItem(@ApiTestParam("应用类型")IAppType appTypeEnum,
                                                @ApiTestParam("角色ID")String roleId,
                                                @ApiTestParam("权限项") Map<String, PermItemBean> map){

        // The new layout keeps froleid on the detail table; the old one needs a join through
        // t_perm_roleperm on fid to find the role's items.
        Boolean isNewPlatform = isRolePermTableNew();
        String appId = appTypeEnum.getId();
        // When the app type carries no id, the id is resolved from the app number through app
        // metadata.
        if(StringUtils.isEmpty(appId)){
            appId = AppMetadataCache.getAppInfo(appTypeEnum.getAppNum()).getAppId();
        }

        String selectSql;
        if(isNewPlatform){
            selectSql ="select DISTINCT fpermitemid, fentitytypeid from t_perm_rolepermdetial where froleid = ? and fbizappid = ?";
        }else {
            selectSql ="select DISTINCT fpermitemid, fentitytypeid from t_perm_roleperm prp left join t_perm_rolepermdetial prpd on prp.fid = prpd.fid where prp.froleid = ? and fbizappid = ?";
        }
        // Collects, per entity type, the items the role holds that the given map lacks.
        Map<String, List<String>> needRm = new HashMap<>(16);
        try(DataSet dataSet = DB.queryDataSet(PermItemHelper.class.getSimpleName(),
                DBRoute.basedata,
                selectSql,
                new Object[]{
                        roleId,
                        appId})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fpermitemid = row.getString("fpermitemid");
                String fentitytypeid = row.getString("fentitytypeid");
                // Rows where the left join found no detail row, or where the entity or item is
                // blank, are skipped.
                if (org.apache.commons.lang3.StringUtils.isAnyBlank(fpermitemid, fentitytypeid)) {
                    continue;
                }
                // Removing matched keys consumes the caller's map, so afterwards it holds only
                // items to grant. Example: map {A&p1, B&p2} and role holding A/p1 and C/p3 give
                // needRm {C:[p3]} and leave map {B&p2}.
                if (map.remove(fentitytypeid + "&" + fpermitemid) == null) {
                    needRm.computeIfAbsent(fentitytypeid, key -> new ArrayList<>(3)).add(fpermitemid);
                }
            }
        }catch (Exception e){
            // Any failure while querying or reading rows surfaces as a business exception that
            // carries only the original message.
            throw new KDBizException(String.format(ResManager.loadKDString("角色管理升级权限项错误：%s。", "EpbsFuncPermHelper_1", "epm-epbs-business", new Object[0]), e.getMessage()));
        }

        // Stale items go out with flag false before the leftovers go out with true; the revoke
        // call is skipped when nothing is stale.
        if(!needRm.isEmpty()){
            PermissionServiceHelper.roleAssignFuncPerm(roleId, ImmutableMap.of(appId, needRm), false, new StringBuilder());
        }
        if(!map.isEmpty()){
            // needRm is reused as the grant map, keyed by target form id, once the revoke call has
            // returned.
            needRm.clear();
            map.values().forEach((permItem) ->
                    needRm.computeIfAbsent(permItem.getTarFormId(), (key) -> new ArrayList<>(3)).add(permItem.getPermItemId()));
            PermissionServiceHelper.roleAssignFuncPerm(roleId, ImmutableMap.of(appId, needRm), true, new StringBuilder());
        }
    }


    @ApiTestMethod(value="分配或移除用户于EPBS角色", test=false)
    public static void roleAssignUserWithEpbs(@ApiTestParam("用户2体系")Map<Long, List<Long>> assignInfo, @ApiTestParam("是否分配还是移除")boolean isAdd){
        // The same user-to-model map is applied under the model dimension and then under bos_org;
        // unlike the group variant, no cache clear follows.
        PermissionServiceHelper.roleAssignUserOrg(MODEL_ADMIN_ROLE_ID, DIM_EPBS_MODEL_MAPPING, assignInfo, null, isAdd);

        PermissionServiceHelper.roleAssignUserOrg(MODEL_ADMIN_ROLE_ID, "bos_org", assignInfo, null, isAdd);
    }


    @ApiTestMethod(value="分配和移除用户组于EPBS角色", test=false)
    public static void roleAssignUserGroupWithEpbs(@ApiTestParam("体系ID") long modelId,
                                                   @ApiTestParam("移除用户组") Collection<Long> oldUserGroupIds,
                                                   @ApiTestParam("新增用户组") Collection<Long> newUserGroupIds){

        roleAssignUserGroup(modelId, oldUserGroupIds, newUserGroupIds, MODEL_ADMIN_ROLE_ID, DIM_EPBS_MODEL_MAPPING);

        roleAssignUserGroup(modelId, oldUserGroupIds, newUserGroupIds, MODEL_ADMIN_ROLE_ID, "bos_org");
    }

    @ApiTestMethod(value="分配和移除用户组于自定义角色", test=false)
    public static void roleAssignUserGroup(@ApiTestParam("体系ID") long modelId,
                                           @ApiTestParam("移除用户组") Collection<Long> oldUserGroupIds,
                                           @ApiTestParam("新增用户组") Collection<Long> newUserGroupIds,
                                           @ApiTestParam("角色ID")String roleId,
                                           @ApiTestParam("隔离维度")String dimtype){

        // Groups found only in the old collection have their rows deleted, and groups in both
        // collections are left untouched. Example: old {1,2} and new {2,3} delete group 1's row
        // and make group 3 a candidate for insertion.
        Set<Long> usrGrpOdCp = new HashSet<>(oldUserGroupIds);
        usrGrpOdCp.removeAll(newUserGroupIds);
        if(!usrGrpOdCp.isEmpty()){
            QFilter qFilter = new QFilter("role","=", roleId)
                    .and("dimid", "=", modelId)
                    .and("usrgrpid","in",usrGrpOdCp)
                    .and("dimtype","=",dimtype);
            DeleteServiceHelper.delete("perm_usrgrprole", qFilter.toArray());
        }

        // Groups found only in the new collection are candidates for insertion.
        Set<Long> addusrGrpOdCp = new HashSet<>(newUserGroupIds);
        addusrGrpOdCp.removeAll(oldUserGroupIds);
        if(!addusrGrpOdCp.isEmpty()){
            // 清楚已经存在数据
            Set<Long> uGIdDb = QueryServiceHelper.query("perm_usrgrprole",
                            "usrgrpid",
                            new QFilter("dimid", "=", modelId)
                                    .and("role", "=", roleId)
                                    .and("usrgrpid", "in", addusrGrpOdCp)
                                    .and("dimtype","=",dimtype).toArray()
                    ).stream()
                    .map(t-> t.getLong("usrgrpid"))
                    .collect(Collectors.toSet());
            // Any existing row with the same role, dimension id, group and dimension type blocks
            // insertion.
            if(CollectionUtils.isNotEmpty(uGIdDb)){
                addusrGrpOdCp.removeAll(uGIdDb);
            }
        }

        // An empty candidate set yields an empty list, so the save below is skipped; each new row
        // gets includesub 0.
        List<DynamicObject> usrGrpDys = addusrGrpOdCp.stream().map(usrGrpId ->{
            DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_usrgrprole");
            saveObj.set("dimtype",dimtype);
            saveObj.set("dimid", modelId);
            saveObj.set("includesub", 0);
            saveObj.set("usrgrpid",usrGrpId);
            saveObj.set("role", roleId);
            return saveObj;
        }).collect(Collectors.toList());
        if(!usrGrpDys.isEmpty()){
            SaveServiceHelper.save(usrGrpDys.toArray(new DynamicObject[0]));
        }

        // Runs even when nothing was deleted or saved.
        CacheMrg.clearAllCache();
    }


    /**
     * 删除模型下所有的相关权限
     */
    public static void removeAllPermOfModel(Collection<Long> modelIds){
        // All three deletions and the cache clear run inside TXUtils.requiresNew under the tag
        // deleteperm.
        TXUtils.requiresNew("deleteperm", (tag) -> {
            // 用户组
            QFilter qFilter = new QFilter("dimid", "in", modelIds)
                    .and("dimtype","=",DIM_EPBS_MODEL_MAPPING);
            DeleteServiceHelper.delete("perm_usrgrprole", qFilter.toArray());
            // 用户角色
            QFilter qf = new QFilter("org", "in", modelIds)
                    .and("dimtype","=",DIM_EPBS_MODEL_MAPPING);;
            DeleteServiceHelper.delete("perm_userrole", qf.toArray());
            // 用户自定义数据权限
            QFilter qcf = new QFilter("org", "in", modelIds);
            qcf.and("dimtype","=",DIM_EPBS_MODEL);
            DeleteServiceHelper.delete("perm_userperm", qcf.toArray());
            CacheMrg.clearAllCache();
        });
    }

    /**
     * 界面维度是否为模型维度类型
     * @param view
     * @return
     */
    public static boolean isModelDimType(IFormView view){
        String formId;
        // A list view's own form id is not the listed entity, so the bill form id is used for the
        // permission lookup.
        if(view.getFormShowParameter() instanceof ListShowParameter){
            ListShowParameter parameter = (ListShowParameter)view.getFormShowParameter();
            formId = parameter.getBillFormId();
        }else {
            formId = view.getFormShowParameter().getFormId();
        }
        return isModelDimType(formId);
    }


    /**
     * 界面维度是否为模型维度类型
     * @param formId
     * @return
     */
    public static boolean isModelDimType(String formId){
        // True only when the entity's permission control dimension equals DIM_EPBS_MODEL.
        return DIM_EPBS_MODEL.equals(
                EntityMetadataCache.getPermissionControlType(formId).getDimension()
        );
    }


    /**
     * 获取应用注册的权限项，键为“表单标识&权限项ID”
     * @param appTypeEnum
     * @return
     */
    public static Map<String, PermItemBean> getPermItems(IAppType appTypeEnum){
        PermItemListRegister register = PropRegisterFactory.createInstance(PermItemListRegister.class);
        Map<String,PermItemBean> map = new HashMap<>(64);
        // Flattens the registry's grouped result into one map; if two groups hold the same form
        // and item, the one seen last is kept.
        register.getResult(appTypeEnum.getAppNum()).values().forEach(group -> group.values().forEach( permItem -> {
            map.put(permItem.getTarFormId() + "&" + permItem.getPermItemId(), permItem);
        }));
        return map;
    }

    /**
     * 按各应用配置的模型默认角色分配或移除模型管理员权限
     * @param modelId
     * @param addApp2User
     * @param rmApp2User
     * @param appNums
     * @param adminTypeEnum
     */
    public static void assignModelAdminPerm(Long modelId,
                                            Map<String, Map<String, List<Long>>> addApp2User,
                                            Map<String, Map<String, List<Long>>> rmApp2User,
                                            Collection<String> appNums,
                                            BizAdminTypeEnum adminTypeEnum){
        for (String appNum : appNums) {
            // Apps with no configured default model role are skipped.
            String roleId = ConfigurationContext.INSTANCE.loadProp(appNum, AppConfigPropEnum.MODEL_DEFAULT_ROLE_ID);
            if(StringUtils.isNotEmpty(roleId)){
                // Apps missing from either map get an empty map, so for that app the bean may only
                // add or only remove.
                ModelAdminAssignBean modelAdminBean = new ModelAdminAssignBean(modelId,
                        addApp2User.getOrDefault(appNum, Collections.emptyMap()),
                        rmApp2User.getOrDefault(appNum, Collections.emptyMap()));
                // Only EPBS_MODEL admins also get the role under the model dimension; every app
                // that is processed gets it under bos_org.
                if(adminTypeEnum == BizAdminTypeEnum.EPBS_MODEL){
                    modelAdminBean.assignRoleWithModelDimType(roleId);
                }
                modelAdminBean.assignRole(roleId,"bos_org");
            }
        }
    }

    /**
     * With an entity, checks whether the current user holds a permission item on it within a
     * model; with no entity, checks whether the user has any access under the app's dimension
     * type.
     */
    public static boolean check(long modelId, String appnum,String entityNum,String permItemId){
        String dimtypeId = PermCtrlTypeEnum.DIM_NULL.name();
        PermCtrlTypeEnum permCtrlTypeEnum = PermCtrlTypeEnum.getByAppNum(appnum);
        // Apps without a PermCtrlTypeEnum mapping fall back to DIM_NULL.
        dimtypeId = permCtrlTypeEnum != null ? permCtrlTypeEnum.name() : dimtypeId;
        if(!StringUtils.isEmpty(entityNum)){
            PermissionControlType contr=EntityMetadataCache.getPermissionControlType(entityNum);
            // Entities that do not control function permission yield false.
            if(contr.isControlFunction()){
                int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                        dimtypeId, modelId, AppMetadataCache.getAppInfo(appnum).getId(), entityNum, permItemId);
                // Any nonzero result from checkPermission counts as permitted.
                if(permission==0){
                    return false;
                }
                return true;
            }else{
                return false;
            }
        }else{
            HasPermDimObjResult objs = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(),dimtypeId);
            // Holding all dimension objects, or at least one, is enough.
            return objs.hasAllDimObjPerm() || CollectionUtils.isNotEmpty(objs.getHasPermDimObjs());
        }
    }

    public static void appendEbpsPermItem2FuncRole(String roleId){
        //角色免配功能界面标识
        Set<String> epbsPermFormIds = Sets.newHashSet("epbs_dataperm_rolelist","epbs_usergroup_user","epbs_model_manager","epbs_param_setlist");
        Map<String, PermItemBean> map = getPermItems(AppTypeEnum.EPBS);
        // Keys are split on & and the first part, the form id, is matched against the four forms
        // above.
        map = map.entrySet().stream().filter(e -> epbsPermFormIds.contains(e.getKey().split("&")[0])).collect(Collectors.toMap(e->e.getKey(),e->e.getValue()));
        // The upgrade revokes any EPBS item the role holds outside this filtered map, so the role
        // is left with only these forms' registered items in the EPBS app.
        upgradeModelRolePermItem(AppTypeEnum.EPBS,roleId,map);
    }

}
