/*
 * Manages data-permission roles (epbs_dataperm_role) together with their permission tree nodes
 * (epbs_dataperm_tree), the per-node assignments (epbs_dataperm_assign) and the role-user links
 * (epbs_dataperm_roleuser). Copying clones a role, its tree and its assignments under fresh ids,
 * then rewires parent and tree references through an old-to-new id map and saves everything in one
 * transaction. Deleting removes assignments and tree nodes before the role and its user links.
 * Other methods upsert a role from an external bean, apply batches of assign and unassign changes
 * keyed by role number, clear a role's users, and open the authorization and user-assignment
 * forms. Role numbers resolve to ids through getRoleId, which returns 0 for an unknown number, and
 * execute turns that 0 into a 500 result.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.UserTypeEnum;
import kd.epm.epbs.common.util.CloneHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.NumberGenHelper;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.ValidateMsgUtils;
import kd.sdk.epm.epbs.dataperm.bean.DataRole;
import kd.sdk.epm.service.EpmResult;

public class DataPermRoleHelper {

    public static final String DATAROLE_TYPE = "dataRoleType";
    public static final String DATAROLE_ID = "roleId";


    public static Long copyRole(long roleId) {
        DynamicObject roledy = BusinessDataServiceHelper.loadSingle(roleId, "epbs_dataperm_role");
        CloneUtils cloneUtils = CloneHelper.getCloneUtils();
        // The source number is read before the clone is renumbered, so the log at the end can name
        // both the source and the copy.
        String oldnumber = roledy.getString("number");
        roledy = (DynamicObject) cloneUtils.clone(roledy);
        long newRoleId = GlobalIdUtil.genGlobalLongId();
        roledy.set("id", newRoleId);

        // Gives the current user and the current time to the creator, modifier, create-time and
        // modify-time fields. It runs on the role, on each tree node and on each assignment, so no
        // copy keeps the source's audit values.
        Consumer<DynamicObject> consumer = e -> {
            e.set("creator_id", RequestContext.getOrCreate().getCurrUserId());
            e.set("createtime",TimeServiceHelper.now());
            e.set("modifier_id",RequestContext.getOrCreate().getCurrUserId());
            e.set("modifytime",TimeServiceHelper.now());
        };
        consumer.accept(roledy);
            // 编号
        roledy.set("number", // 角色编号
                new NumberGenHelper("epbs_dataperm_role").copyCodeWithDefault(roledy.getString("number"),
                        () -> GlobalIdUtil.genStringId()));
        // tree
        QFilter qFilter = new QFilter("role", QCP.equals,roleId);
        // Loads every tree node of the source role with only the listed fields, and the clones are
        // built from these loaded objects.
        DynamicObject[] load = BusinessDataServiceHelper.load("epbs_dataperm_tree", "id,model,entitynumber,role_id,parent_id,dseq,modifytime,modifier_id,creator_id,createtime,entryentity.groupset,entryentity.authtype,entryentity.seq,entryentity.id",qFilter.toArray());
        Map<Long,Long> hisMap = new HashMap<>(16);
        List<DynamicObject> treelist = new ArrayList<>(load.length);
        Arrays.stream(load).forEach(dy -> {
            // Maps each source tree node id to its copy's id. The code below uses this map to point
            // each copied node at its copied parent and each copied assignment at the copied node.
            Long newid = hisMap.computeIfAbsent(dy.getLong("id"), k -> GlobalIdUtil.genGlobalLongId());
            // 拷贝权限树节点
            DynamicObject newdy = (DynamicObject) cloneUtils.clone(dy);
            newdy.set("id", newid);
            newdy.set("role_id", newRoleId);
            consumer.accept(newdy);
            treelist.add(newdy);
        });
        // A second pass is needed because a child may come before its parent in the load order,
        // and only once the first pass ends does hisMap hold every copied node. Example: A (id 1,
        // parent 0) and B (id 2, parent 1) get new ids 11 and 12; B's parent becomes 11, while A's
        // parent 0 has no entry in the map and is left unchanged.
        treelist.forEach(newdy -> {
            Long newParentId = hisMap.get(newdy.getLong("parent_id"));
            if (newParentId != null) {
                newdy.set("parent_id", newParentId);
            }
        });
        // assign
        DynamicObject[] dataPermDys = BusinessDataServiceHelper.load("epbs_dataperm_assign",
                "permtree_id,groupset,dseq,permval,creator_id,createtime,modifier_id,modifytime,entryentity.id,entryentity.seq,entryentity.memberid,entryentity.scope,entryentity.dimnumber,entryentity.entitynumber,textentryentity.id,textentryentity.seq,textentryentity.datatype,textentryentity.config",
                new QFilter("permtree", QCP.in, hisMap.keySet()).toArray());
        // The assignments were filtered on hisMap's keys, so the permtree_id lookup on each source
        // row always finds the copied node.
        List<DynamicObject> dpList = new ArrayList<>(dataPermDys.length);
        for (DynamicObject permDy : dataPermDys) {
            DynamicObject newdy = (DynamicObject) cloneUtils.clone(permDy);
            long newid = GlobalIdUtil.genGlobalLongId();
            newdy.set("id", newid);
            newdy.set("permtree_id", hisMap.get(newdy.getLong("permtree_id")));
            consumer.accept(newdy);
            dpList.add(newdy);
        }
        
        // A final copy lets the transaction lambda capture the role object.
        DynamicObject finalRoledy = roledy;
        // One transaction saves the role first, then the tree nodes, then the assignments. An
        // empty node or assignment list is not passed to save.
        TXUtils.required(tx->{
            SaveServiceHelper.save(new DynamicObject[]{finalRoledy});
            if(!treelist.isEmpty()){
                SaveServiceHelper.save(treelist.toArray(new DynamicObject[0]));
            }
            if(!dpList.isEmpty()){
                SaveServiceHelper.save(dpList.toArray(new DynamicObject[0]));
            }
        });
        
        // The log is written only after the transaction returns, using the old number and the
        // newly generated one.
        OperationLogUtil.writeLog(AppTypeEnum.EPBS.getAppNum(), "epbs_dataperm_role",
                OperationTypeEnum.COPY,
                new MultiLangEnumBridge("数据角色复制“%1$s”生成“%2$s”成功。","DataPermRoleHelper_1", "epm-epbs-business", oldnumber,roledy.getString("number")));
        return newRoleId;
    }

    /**
     * 删除一流角色：
     * 1.角色下树结构数据
     * 2.树上维度权限
     * 3.角色自身
     * 4.角色下直接分配
     */
    public static void delete(Collection<Long> roleIds) {
        // This role filter also serves, unchanged, as the filter for the role-user delete inside
        // the transaction.
        QFilter[] qFilter = new QFilter("role", QCP.in, roleIds).toArray();
        // Tree ids are gathered before the transaction because both the assignment delete and the
        // node delete are keyed on them.
        List<Object> treeIds = QueryServiceHelper.queryPrimaryKeys("epbs_dataperm_tree", qFilter, null, -1);
        TXUtils.required(tx->{
            // Assignments that point at the tree nodes go first, then the nodes. Both steps are
            // skipped when the roles have no tree.
            if(!treeIds.isEmpty()){
                QFilter[] permtrees = new QFilter("permtree",QCP.in,treeIds).toArray();
                DeleteServiceHelper.delete("epbs_dataperm_assign",permtrees);
                DeleteServiceHelper.delete("epbs_dataperm_tree", new QFilter("id",QCP.in,treeIds).toArray());
            }
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("epbs_dataperm_role"),roleIds.toArray());
            DeleteServiceHelper.delete("epbs_dataperm_roleuser",qFilter);
        });

    }

    public static boolean existsRole(long roleId){
        return QueryServiceHelper.exists("epbs_dataperm_role",roleId);
    }


    /**
     * Applies batched grant and revoke changes, each map keyed by role number, for a single user
     * type. If any number does not exist, it returns 500 and writes nothing.
     */
    public static EpmResult assignUserOrUserGpToRole(Map<String, Collection<Long>> assignUser, Map<String, Collection<Long>> unAssignUser, ModelUserTypeEnum userType){
        // 角色解析为id
        Collection<String> roleNums = new HashSet<>(assignUser.keySet());
        roleNums.addAll(unAssignUser.keySet());

        Map<String, Long> num2IdMap = QueryServiceHelper.query("epbs_dataperm_role", "id,number",
                        new QFilter("number", QCP.in, roleNums).toArray()).stream()
                .collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
        // A count mismatch means some numbers have no role. Those numbers are returned both in the
        // message and as the result data.
        if (roleNums.size() != num2IdMap.size()) {
            List<String> collect = roleNums.stream().filter(e -> !num2IdMap.containsKey(e)).collect(Collectors.toList());
            return new EpmResult(500,
                    getNotExistMsg(collect.stream().collect(Collectors.joining(","))), collect);
        }

        // Only existing links of the requested user type are considered, so links of the other
        // type are neither removed nor counted as present.
        QFilter qFilter = new QFilter("role_id", QCP.in,num2IdMap.values());
        qFilter.and("usertype", QCP.equals,userType.getType());
        DynamicObjectCollection assigndys = QueryServiceHelper.query("epbs_dataperm_roleuser", "id,usertype,user,role_id", qFilter.toArray());
        Map<Long, List<DynamicObject>> roleAssigns = assigndys.stream().collect(Collectors.groupingBy(e -> e.getLong("role_id")));

        List<DynamicObject> list = new ArrayList<>(10);
        List<Long> rmList = new ArrayList<>(10);
        roleNums.forEach(roleNum -> {
            // 循环每个角色的授权数据
            Long roleId = num2IdMap.get(roleNum);
            List<DynamicObject> dys = roleAssigns.get(roleId);
            // The caller's collections are copied, so the removals below never change the input
            // maps.
            Collection<Long> userIds = new ArrayList<>(assignUser.get(roleNum) == null ? Collections.emptyList() : assignUser.get(roleNum));
            Collection<Long> unUserIds = new ArrayList<>(unAssignUser.get(roleNum) == null ? Collections.emptyList() : unAssignUser.get(roleNum));
            // Example: existing links u1 and u2, assign {u2, u3}, unassign {u1}. The u1 link is
            // queued for delete, u2 is dropped from the add list, and only u3 gets a new link. A
            // user found in both lists who already has a link is removed and then linked again,
            // because the continue skips the userIds removal.
            if(CollectionUtils.isNotEmpty(dys)){
                for(DynamicObject a:dys){
                    Long userId = a.getLong("user");
                    if(unUserIds.contains(userId)){
                        // 待取消授权集合中有此授权记录，表示要移除此记录，继续检验其他记录
                        rmList.add(a.getLong("id"));
                        continue;
                    }
                    userIds.remove(userId);
                }
            }
            // 为剩下的用户添加授权记录
            userIds.forEach(e-> list.add(genAssignDy(roleId,e, userType)));
        });

        // Runs in a new transaction: the queued link ids are deleted first, then the new links are
        // saved.
        TXUtils.requiresNew(tx->{
            DeleteServiceHelper.delete("epbs_dataperm_roleuser",new QFilter("id",QCP.in, rmList).toArray());
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        });

        OperationLogUtil.writeLog("epbs_dataperm_roleuser",
                OperationTypeEnum.ASSIGN,
                new MultiLangEnumBridge("角色编码“%s”，分配用户或用户组成功。","DataPermRoleHelper_8", "epm-epbs-business", roleNums.stream().collect(Collectors.joining(","))));

        return new EpmResult(200);
    }

    private static DynamicObject genAssignDy(Long roleId, Long user,ModelUserTypeEnum usertype){
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_roleuser");
        dy.set("role_id", roleId);
        dy.set("usertype", usertype.getType());
        dy.set("user", user);
        return dy;
    }


    /**
     * Returns the group with number defaultRoleGp, creating and saving it if it is absent. A group
     * found by the query carries only its id, while a newly created one also carries its name and
     * number.
     */
    public static DynamicObject getDefaultRoleGroup(){
        DynamicObject group = QueryServiceHelper.queryOne("epbs_dataperm_rolegroup", "id", new QFilter("number", QCP.equals, "defaultRoleGp").toArray());
        if(group==null){
            group =BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_rolegroup");
            // The created group gets a fixed id instead of a generated one.
            group.set("id",10000000000000001L);
            group.set("name",new MultiLangEnumBridge("默认角色组", "DataPermRoleHelper_2", "epm-epbs-business"));
            group.set("number","defaultRoleGp");
            SaveServiceHelper.save(new DynamicObject[]{group});
        }
        return group;
    }

    /**
     * 外部系统场景，对跨系统提供的角色信息进行持久化
     */
    public static EpmResult addOrUpdateRole(DataRole dataRoleBean, boolean isAllowUpdate){
        // Checks run in this order: number empty, number over 50 characters, name null, name over
        // 255, description over 1000, then the group. The first failure returns 500 with null
        // data.
        String groupNumber = dataRoleBean.getGroupNumber();
        DynamicObject group = null;
        if(StringUtils.isEmpty(dataRoleBean.getNumber())){
            return new EpmResult(500,ValidateMsgUtils.getNumberIsNull(),null);
        } else if (dataRoleBean.getNumber().length()>50){
            return new EpmResult(500,ValidateMsgUtils.getNumberIsExceedLimit(),null);
        }
        if(ValidateMsgUtils.isNUll(dataRoleBean.getName())){
            return new EpmResult(500,ValidateMsgUtils.getNameIsNull(),null);
        }else if (ValidateMsgUtils.isExceedLimit(dataRoleBean.getName(), 255)){
            return new EpmResult(500,ValidateMsgUtils.getNameIsExceedLimit(),null);
        } else if (ValidateMsgUtils.isExceedLimit(dataRoleBean.getDesc(), 1000)) {
            return new EpmResult(500,ValidateMsgUtils.getDescIsExceedLimit(),null);
        }
        if(StringUtils.isNotEmpty(groupNumber)){
            group = QueryServiceHelper.queryOne("epbs_dataperm_rolegroup", "id", new QFilter("number", QCP.equals, groupNumber).toArray());
        }
        // A blank group number leaves group null, so it gets the same "deleted or does not exist"
        // error as an unknown number.
        if(group==null){
            return new EpmResult(500,
                    ResManager.loadKDString("角色分组已删除或不存在。", "DataPermRoleHelper_3",
                            "epm-epbs-business"),
                    null);
        }

        // 是否已存在
        DynamicObject role = BusinessDataServiceHelper.loadSingle("epbs_dataperm_role", new QFilter("number",QCP.equals,dataRoleBean.getNumber()).toArray());
        if(role==null){
            role = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_role");
        }else {
            if(!isAllowUpdate){
                return new EpmResult(500,
                        ResManager.loadKDString("角色已存在，无需新增。", "DataPermRoleHelper_9", "epm-epbs-business"), null);
            }

        }
        // New and updated roles alike get their group, name, number and description from the bean,
        // and are reset to enable "1" and type "0".
        role.set("group",group.getLong("id"));
        role.set("name",dataRoleBean.getName());
        role.set("number",dataRoleBean.getNumber());
        role.set("description",dataRoleBean.getDesc());
        role.set("enable","1");
        role.set("type","0");
        SaveServiceHelper.save(new DynamicObject[]{role});

        OperationLogUtil.writeLog("epbs_dataperm_roleuser",
                OperationTypeEnum.SAVE,
                new MultiLangEnumBridge("角色编码“%s”，保存成功。","DataPermRoleHelper_11", "epm-epbs-business", dataRoleBean.getNumber()));
        // The id is read after the save, so a new role returns the id it was saved with.
        return new EpmResult(200,role.getLong("id"));

    }




    /**
     * 打开授权页面
     */
    public static void openDataPermRoleEdit(AbstractFormPlugin plugin, String closeKey, Long pkId, Consumer<FormShowParameter> consumer) {
        IFormView mainPageView = plugin.getView().getMainView();
        FormShowParameter formShowParameter = new FormShowParameter();
        if (pkId != null) {
            // The page id joins the current page id, the user id and the record id, for example
            // "abc" with user 5 and record 9 gives "abc-5-9". Reopening the same record activates
            // the tab that is already open, and no second form is created.
            String pageId = plugin.getView().getPageId() + "-" + RequestContext.getOrCreate().getCurrUserId() + "-" + pkId;
            formShowParameter.setPageId(pageId);
            if (mainPageView != null && mainPageView.getView( pageId) != null) {
                IFormView childFormView = mainPageView.getView( pageId);
                childFormView.activate();//激活已打开的表单
                plugin.getView().sendFormAction(childFormView);
                return;
            }
        }
        // The caption depends on whether the caller is the role list; any other entity gets the
        // direct-authorization caption.
        formShowParameter.setCaption("epbs_dataperm_rolelist".equals(plugin.getView().getEntityId()) ?
                ResManager.loadKDString("数据权限角色授权", "DataPermRoleHelper_4", "epm-epbs-business") : ResManager
                .loadKDString("数据权限直接授权", "DataPermRoleHelper_5", "epm-epbs-business"));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setFormId("epbs_dataperm_auth");
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, closeKey));
        // The caller's consumer runs after the defaults are set, so it can override the caption,
        // status or form id before the open style is applied.
        consumer.accept(formShowParameter);
        IFormView parentView = plugin.getView().getParentView();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, parentView != null ? parentView : plugin.getView(), plugin.getView().getFormShowParameter().getAppId());
        // The form opens in the parent view when there is one, and that view's actions are then
        // sent on with the current view's actions.
        if (parentView == null) {
            plugin.getView().showForm(formShowParameter);
        } else {
            parentView.showForm(formShowParameter);
            plugin.getView().sendFormAction(parentView);
        }
    }

    /**
     * <h3>用户或用户组分配数据角色</h3>
     */
    public static void openUserAssignDataRolePage(ModelUserTypeEnum type, long authTypeId, AbstractFormPlugin plugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("epbs_userassigndatarole");
        // The enum name is lower-cased with the English locale, so USER becomes "user" whatever
        // the server locale is.
        formShowParameter.setCustomParam("authType", type.name().toLowerCase(Locale.ENGLISH));
        formShowParameter.setCaption(String.format(ResManager.loadKDString("%s分配数据角色", "DataPermRoleHelper_6",
                "epm-epbs-business"), type == ModelUserTypeEnum.USER ? UserTypeEnum.USER.getName()
                .getLocaleString() : UserTypeEnum.USERGROUP.getName().getLocaleString()));
        formShowParameter.setCustomParam("authTypeId", String.valueOf(authTypeId));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Deletes every user link of the role, whatever its user type, and returns 500 if the number
     * does not exist.
     */
    public static EpmResult clearRoleAssignUser(String roleNumber){
        return execute(roleNumber,roleId->{
            DeleteServiceHelper.delete("epbs_dataperm_roleuser", new QFilter("role_id", QCP.equals,roleId).toArray());
            OperationLogUtil.writeLog("epbs_dataperm_roleuser",
                    OperationTypeEnum.ASSIGN,
                    new MultiLangEnumBridge("角色编码“%s”，清理分配用户记录。","DataPermRoleHelper_10", "epm-epbs-business", roleNumber));
            return new EpmResult(200);
        });
    }



    /**
     * 0 stands for "not found" here, and execute depends on that value.
     */
    public static Long getRoleId(String roleNumber){
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epbs_dataperm_role", "id", new QFilter("number", QCP.equals, roleNumber).toArray());
        if(dynamicObject==null){
            return 0L;
        }
        return dynamicObject.getLong("id");
    }


    public static String getNotExistMsg(String roleNumber){
        return String.format(ResManager.loadKDString("角色“%s”不存在。","DataPermRoleHelper_7","epm-epbs-business"),roleNumber);
    }

    /**
     * Resolves the number once and runs the function only for an existing role; otherwise it
     * returns 500 with the not-exist message.
     */
    public static EpmResult execute(String roleNumber, Function<Long, EpmResult> function) {
        Long roleId = getRoleId(roleNumber);
        if (roleId == 0L) {
            return new EpmResult(500, getNotExistMsg(roleNumber), null);
        }
       return function.apply(roleId);
    }



}
