/*
 * Saves a data-permission role edited in a form: it validates the role's basic fields, then builds
 * or updates the role record and walks the cached model tree. For each node it adds, updates or
 * deletes permission-tree records and their assignment rows, collecting row errors on the way.
 * save drives these steps in a fixed order. Any collected error cancels the save before anything
 * is written; otherwise one transaction writes the records and refreshes the page cache that the
 * next save reads. The class also offers static helpers that read and write that cached tree-id
 * map.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.bean.TextPermMemberBean;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.permission.util.TabManagerHelper;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.DataRoleTabEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * Instance fields hold lazily resolved role state plus the pending insert, update and delete lists
 * for one save. The lists are only ever appended to here.
 */
public class DataRoleSaveOp {

    /**
     * Page-cache key holding the saved role id; a value that converts to 0 marks the role as new.
     */
    public static final String DATAROLE_ID = "roleId";
    /**
     * Custom form parameter holding the user or user-group id; for a typed role it also becomes
     * the role id.
     */
    public static final String AUTH_TYPE_ID = "authTypeId";
    /**
     * Page-cache key of the serialized map from permission-tree id to a flag; true sends the node
     * through reload and update on the next save, false skips it.
     */
    public static final String LOADING_TREEIDS_CACHE = "loadingTreeIds";
    /**
     * Same literal this class writes into a tree record's type when the node has no configuration.
     */
    public static final String IS_EMPTY_TREE_TYPE = "2";

    private IFormView view;

    private ModelUserTypeEnum type;

    private Long roleId;

    /**
     * Null until isNew() first runs; after that the answer stays fixed for this instance.
     */
    private Boolean isNew;

    public DataRoleSaveOp(IFormView view) {
        this.view = view;
    }

    /**
     * Reads the id from the page cache only while the field is null. getOrCreateDataRole assigns
     * the field directly for a new role, so later calls return the new id even though the cache
     * still holds 0.
     */
    public Long getRoleId() {
        if (roleId == null)
            this.roleId = IDUtils.toLong(view.getPageCache().get(DATAROLE_ID));
        return roleId;
    }

    /**
     * Computed once from the cached id. It stays true after getOrCreateDataRole gives the role an
     * id, which createAssignRecord depends on because save calls it afterwards.
     */
    public boolean isNew() {
        if (isNew == null)
            this.isNew = (IDUtils.toLong(view.getPageCache().get(DATAROLE_ID)) == 0L);
        return isNew;
    }

    /**
     * Resolved from the model's "type" value. Null means a plain data role with no user or
     * user-group type, which switches on the validation below and the generated role id.
     */
    protected ModelUserTypeEnum getType() {
        if (type == null)
            type = ModelUserTypeEnum.indexOfVal((String) view.getModel().getValue("type"));
        return type;
    }

    // region BaseInfo

    /**
     * 校验角色基础信息
     *
     * @return boolean
     */
    protected boolean validateRoleBaseInfo() {
        // Only roles without a type go through these checks; a typed role always passes.
        DynamicObject dy = view.getModel().getDataEntity();
        if (getType() == null) {
            // 必填项校验
            if (ControlValIfNullUtil.validateFail2ShowTips(view, new String[]{"role_number", "role_name", "role_group"}))
                return false;
            // 角色编码验证
            boolean chkNumber = NumberRuleUtils.checkNumber(dy.getString("role_number"));
            if (!chkNumber) {
                view.showTipNotification(NumberRuleUtils.getMessage());
                return false;
            }
            // 角色编码唯一性校验
            Optional<String> optional = NumberRuleUtils.checkIfRepeat("epbs_dataperm_role", dy.getString("role_number"), getRoleId());
            // The number check also receives the current role id, which is 0 for a new role. A
            // present Optional carries the message to show.
            if (optional.isPresent()) {
                view.showTipNotification(optional.get());
                return false;
            }
        }
        return true;
    }

    /**
     * Converted with IDUtils.toLong; the same parameter supplies the role id of a new typed role
     * and the user on its role-user record.
     */
    protected long getAuthTypeId() {
        return IDUtils.toLong(view.getFormShowParameter().getCustomParam(AUTH_TYPE_ID));
    }

    /**
     * 获取或新建数据权限角色, 并按界面数据更新角色基础信息
     *
     * @return DynamicObject
     */
    private DynamicObject getOrCreateDataRole() {
        // Either branch then copies number, name, group and description from the form, so both new
        // and existing roles carry the edited values.
        DynamicObject editDy = view.getModel().getDataEntity();
        DynamicObject dataRole;
        if (isNew()) {
            dataRole = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_role");
            // An untyped role gets a fresh global id; a typed role reuses the authTypeId
            // parameter, so the role and its user or user group share one id.
            roleId = getType() == null ? GlobalIdUtil.genGlobalLongId() : getAuthTypeId();
            dataRole.set("id", roleId);
            dataRole.set("enable", "1");
            dataRole.set("createtime", new Date());
            dataRole.set("creator", RequestContext.get().getCurrUserId());
            dataRole.set("type", editDy.get("type"));
            // The new role is saved with the tree rows in the later transaction, which then puts
            // its id in the page cache.
        } else {
            // Guards against a role deleted elsewhere while the form was open; the localized
            // exception stops the save before any tree work starts.
            if (!QueryServiceHelper.exists("epbs_dataperm_role", new QFilter("id", "=", getRoleId()).toArray())) {
                throw new KDBizException(ResManager.loadKDString("\u89d2\u8272%s\u5df2\u5220\u9664\uff0c\u4fdd\u5b58\u5931\u8d25\u3002", "DataRoleSaveOp_1", "epm-epbs-business",
                        editDy.get("role_number")));
            }
            // Loads only these properties, which cover the fields rewritten below plus type.
            dataRole = BusinessDataServiceHelper.loadSingle("epbs_dataperm_role",
                    "number,type,name,group,description,modifier,modifytime",
                    new QFilter[]{new QFilter("id", "=", getRoleId())});
            dataRole.set("modifytime", new Date());
            dataRole.set("modifier", RequestContext.get().getCurrUserId());
        }
        dataRole.set("number", editDy.get("role_number"));
        dataRole.set("name", editDy.get("role_name"));
        dataRole.set("group", editDy.get("role_group"));
        dataRole.set("description", editDy.get("role_description"));
        return dataRole;
    }

    // endregion

    // region TreeInfo

    private Map<Long, Boolean> getHistoryDataRoleLeftTreeIds() {
        // An empty cache entry yields an immutable empty map; otherwise the deserialized map is
        // returned and later consumed by remove calls.
        String treeIdStr = view.getPageCache().get(LOADING_TREEIDS_CACHE);
        return StringUtils.isEmpty(treeIdStr) ? Collections.emptyMap() : (Map<Long, Boolean>) ObjectSerialUtil.deSerializedBytes(treeIdStr);
    }

    /**
     * Filled by the tree walk and written by save in one transaction: new and updated tree
     * records, tree ids to delete, then the same three groups for assignment rows.
     */
    List<DynamicObject> newDataRolePermTree = new ArrayList<>();
    List<DynamicObject> updateDataRolePermTree = new ArrayList<>();
    List<Long> rmDataRolePermTree = new ArrayList<>();

    List<DynamicObject> newDataPermPermRows = new ArrayList<>();
    List<DynamicObject> updateDataPermRows = new ArrayList<>();
    List<Long> rmDataPermRows = new ArrayList<>();

    /**
     * String tree ids of nodes the walk leaves untouched; save writes them back to the cache with
     * false.
     */
    List<String> noUpdateTreeIds = new ArrayList<>();

    private TreeNode root;

    /**
     * Loaded once from the tree control's cache. The same instance is mutated by
     * buildModelDataRoleDy and stored back by save, so new node data survives.
     */
    private TreeNode getRootNode() {
        if (root == null) {
            this.root = AbstractTreeBuilder.getRootWithCache((TreeView) view.getControl("treeviewap"));
        }
        return root;
    }

    protected void buildDataPermLeftTreeAndRigthRows() {
        // Sorts the visible nodes into changed and untouched ids, loads the changed tree records
        // and their rows, rebuilds records recursively from dseq 1, then queues whatever was not
        // matched for deletion.
        TreeNode rootNode = getRootNode();

        Map<Long, Boolean> oldedTreeIds = getHistoryDataRoleLeftTreeIds();

        Set<Long> dataChangedTreeIds = new HashSet<>(16);

        // Each node with data yields its saved tree id. A cached flag of true marks it changed;
        // false or no cache entry marks it untouched. Example: cache {5=true, 6=false, 9=true}
        // with nodes 5 and 6 visible gives changed {5}, untouched {"6"}, leftover {9}.
        rootNode.iterate(10, e -> {
            if (e.getData() != null) {
                String treeIds = DataRoleUtils.genTreeNodeData(e).p1;
                // "0" means the node has no saved tree record yet; such nodes join neither set and
                // buildModelDataRoleDy creates them.
                if (!"0".equals(treeIds)) {
                    Long treeId = IDUtils.toLong(treeIds);
                    // remove consumes the entry, so only ids of nodes no longer in the tree remain
                    // in the map afterwards.
                    Boolean val = oldedTreeIds.remove(treeId);
                    if (val != null && val) {
                        dataChangedTreeIds.add(treeId);
                    } else {
                        noUpdateTreeIds.add(treeIds);
                    }
                }
            }
        });

        // Tree records come keyed by model id, matching node ids; assignment rows come keyed by
        // row id and are removed from this map as form rows claim them.
        Map<Long, DynamicObject> tree2NeedUpdate = getModel2NeedUpdateMap(dataChangedTreeIds);
        Map<Long, DynamicObject> assignDataPermRecords = getAssignDataPermRecord(dataChangedTreeIds);

        buildModelDataRoleDy(rootNode, tree2NeedUpdate, assignDataPermRecords, 1);

        // Rows still unclaimed after the walk belong to changed nodes but no longer appear in the
        // form, so they are queued for deletion.
        if (!assignDataPermRecords.isEmpty()) {
            rmDataPermRows.addAll(assignDataPermRecords.keySet());
        }

        // Leftover cached ids are nodes gone from the tree; save deletes their tree records and
        // every assignment row pointing at them.
        oldedTreeIds.keySet().stream().forEach(e -> rmDataRolePermTree.add(e));
    }

    /**
     * Loads the assignment rows of the given tree records, with their dimension and text entries,
     * keyed by row id. An empty id collection skips the query and returns an empty map.
     */
    public Map<Long, DynamicObject> getAssignDataPermRecord(Collection<Long> treeIds) {
        Map<Long, DynamicObject> permAssignDyMap = new HashMap<>(16);
        if (!treeIds.isEmpty()) {
            DynamicObject[] permAssignDys = BusinessDataServiceHelper.load("epbs_dataperm_assign",
                    "id," +
                            "groupset," +
                            "dseq," +
                            "permval," +
                            "modifier," +
                            "modifytime," +
                            "entryentity," +
                            "entryentity.memberid," +
                            "entryentity.scope," +
                            "entryentity.dimnumber," +
                            "entryentity.entitynumber," +
                            "entryentity.seq," +
                            "textentryentity," +
                            "textentryentity.seq," +
                            "textentryentity.config," +
                            "textentryentity.datatype",
                    new QFilter("permtree", "in", treeIds).toArray());
            if (ArrayUtils.isNotEmpty(permAssignDys)) {
                for (DynamicObject permAssignDy : permAssignDys) {
                    // putIfAbsent keeps the first record if an id repeats.
                    permAssignDyMap.putIfAbsent(permAssignDy.getLong("id"), permAssignDy);
                }
            }
        }
        return permAssignDyMap;
    }

    /**
     * Loads full tree records by id and keys them by their "model" value, so buildModelDataRoleDy
     * can find a record from a node id.
     */
    public Map<Long, DynamicObject> getModel2NeedUpdateMap(Collection<Long> treeIds) {
        // Sized one above the id count; an empty collection returns the empty map without a query.
        Map<Long, DynamicObject> treeMap = new HashMap<>(treeIds.size() + 1);
        if (!treeIds.isEmpty()) {
            DynamicObject[] treeDys = BusinessDataServiceHelper.load(treeIds.toArray(), MetadataServiceHelper.getDataEntityType("epbs_dataperm_tree"));
            for (DynamicObject treeDy : treeDys) {
                treeMap.put(treeDy.getLong("model"), treeDy);
            }
        }
        return treeMap;
    }

    /**
     * 模型树按角色生成模型数据权限
     *
     * @param child
     * @param tree2NeedUpdate
     * @param assignDataPermRecords
     * @param dseq
     */
    private void buildModelDataRoleDy(TreeNode child, Map<Long, DynamicObject> tree2NeedUpdate, Map<Long, DynamicObject> assignDataPermRecords, int dseq) {
        // Handles one node, then recurses into its children. Nodes with id 0 or no data only pass
        // recursion on. Untouched nodes are not rewritten, but their children are still visited.
        long bizModelId = IDUtils.toLong(child.getId());
        if (bizModelId != 0L && child.getData() != null) {
            DynamicObject permTreeDy = tree2NeedUpdate.get(bizModelId);

            Pair<String, String> pair = DataRoleUtils.genTreeNodeData(child);
            // pair.p1 is the saved tree id and pair.p2 the entity number; a node whose id was
            // classed untouched keeps its stored record.
            if (!noUpdateTreeIds.contains(pair.p1)) {
                if (permTreeDy == null) { // 不存在则新增
                    permTreeDy = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_tree");
                    // A new node gets a fresh global id. Its data is then rewritten with that id,
                    // so the tree cached after saving points at the record just created.
                    permTreeDy.set("id", DB.genGlobalLongId());
                    permTreeDy.set("parent", IDUtils.toLong(child.getParentid()));
                    permTreeDy.set("entitynumber", pair.p2);
                    permTreeDy.set("model", child.getId());
                    permTreeDy.set("creator", RequestContext.get().getCurrUserId());
                    permTreeDy.set("role", getRoleId());
                    permTreeDy.set("createtime", new Date());

                    /** 设置子节点data */
                    child.setData(DataRoleUtils.genTreeNodeData(permTreeDy.getLong("id"), pair.p2));

                    newDataRolePermTree.add(permTreeDy);
                } else {
                    // An existing record is marked "1" here; later steps may lower it to "2" when
                    // the node turns out to have no configuration.
                    permTreeDy.set("type", "1");
                    permTreeDy.set("modifytime", new Date());
                    permTreeDy.set("modifier", RequestContext.get().getCurrUserId());

                    updateDataRolePermTree.add(permTreeDy);
                }
                // dseq is written on both branches, so ordering is refreshed for updated nodes
                // too.
                permTreeDy.set("dseq", dseq);
                // region 设置分组及行数据
                TabManagerHelper<TabManagerBean> helper = TabManagerHelper.getInstance(view.getPageCache(), child.getId());
                // 缓存不存在，则更新树的类型为：未配置，且不再处理子节点
                if (helper == null) {
                    // The record is already queued for saving, so it is stored with type "2".
                    // Because of the return, its children are not visited.
                    permTreeDy.set("type", "2");
                    return;
                }
                // Group entries are indexed by groupset so each tab can reuse its existing entry;
                // a group appearing twice keeps the first.
                DynamicObjectCollection authTabDys = permTreeDy.getDynamicObjectCollection("entryentity");
                Map<Long, DynamicObject> map = new HashMap<>();
                if (CollectionUtils.isNotEmpty(authTabDys))
                    authTabDys.forEach(authTabDy -> map.putIfAbsent(authTabDy.getLong("groupset"), authTabDy));
                boolean hasDatas = false;
                // Walks every first-level tab kind and each tab under it; every tab yields one
                // group entry on the tree record, even with no rows.
                for (DataRoleTabEnum firstLevelTab : DataRoleTabEnum.values()) {
                    TabManager<TabInfo<TabManagerBean>> tabManager = helper.getTabManager(view.getPageCache(), firstLevelTab.getTabKey());
                    // 具体页签
                    List<TabInfo<TabManagerBean>> tabs = tabManager.getTabs();
                    for (TabInfo<TabManagerBean> tab : tabs) {
                        TabManagerBean data = tab.getData();
                        // Reuses the entry for this group id or appends a new one to the record's
                        // collection.
                        DynamicObject authTabDy = map.get(Long.valueOf(data.getGroupId())) == null ?
                                authTabDys.addNew() : map.get(Long.valueOf(data.getGroupId()));

                        authTabDy.set("groupset", data.getGroupId());
                        authTabDy.set("authType", data.getAuthType());
                        // Only tabs with rows produce assignment records; hasDatas decides below
                        // whether the node counts as configured.
                        if (CollectionUtils.isNotEmpty(data.getTabRowBeans())) {
                            hasDatas = true;
                            buildAuthDataRowDys(data, permTreeDy, assignDataPermRecords);
                        }
                    }
                }
                // 如果没有数据则更新为：未配置
                if (!hasDatas) {
                    permTreeDy.set("type", "2");
                }
                // endregion 设置分组及行数据
            }
        }
        if (CollectionUtils.isNotEmpty(child.getChildren())) {
            List<TreeNode> children = child.getChildren();
            for (int i = 0; i < children.size(); i++) {
                // A child's dseq is its parent's dseq plus its index. Example: under a parent with
                // dseq 1, children get 1, 2, 3, and the second child's own children get 2, 3, and
                // so on, so dseq orders siblings rather than being unique.
                buildModelDataRoleDy(children.get(i), tree2NeedUpdate, assignDataPermRecords, dseq + i);
            }
        }
    }

    /**
     * Errors grouped by auth type, then by tab name; save refuses to persist while any entry
     * exists.
     */
    Map<Integer, Map<String, List<String>>> errLogs = new HashMap<>(16);

    /**
     * Creates the nested map and list on first use, keeping messages in insertion order per tab.
     */
    protected void addLog(int authtype, String name, String logInfo) {
        errLogs.computeIfAbsent(authtype, k -> new HashMap<>(16))
                .computeIfAbsent(name, k -> new ArrayList<>(10))
                .add(logInfo);
    }

    /**
     * 构建数据授权实体表数据
     *
     * @param authData
     * @param permTreeDy
     * @param permAssignDyMap
     */
    private void buildAuthDataRowDys(TabManagerBean authData, DynamicObject permTreeDy, Map<Long, DynamicObject> permAssignDyMap) {
        // Turns each form row into an assignment record linked to permTreeDy. Records matched by
        // row id are reused and removed from permAssignDyMap, so entries left there end up deleted
        // by the caller.
        List<TabRowBean> tabRowBeans = authData.getTabRowBeans();
        // 记录已出现的成员配置及其行号，用于校验重复配置
        Map<String, Integer> sampleValidateMap = new HashMap<>(16);
        for (int i = 0; i < tabRowBeans.size(); i++) {
            TabRowBean rowDy = tabRowBeans.get(i);
            // Rows with a permission value below 1 are not saved; they only add an error, which
            // later makes save fail.
            if (rowDy.getPermVal() >= 1) {
                // A claimed record is taken out of the map so it is updated rather than deleted.
                DynamicObject rowDetail = permAssignDyMap.remove(Long.valueOf(rowDy.getPkId()));
                if (rowDetail != null) {
                    rowDetail.set("modifytime", new Date());
                    rowDetail.set("modifier", RequestContext.get().getCurrUserId());

                    updateDataPermRows.add(rowDetail);
                } else {
                    rowDetail = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_assign");
                    rowDetail.set("id", DB.genGlobalLongId());
                    rowDetail.set("groupset", rowDy.getGroupId());
                    rowDetail.set("permtree", permTreeDy.getLong("id"));
                    // A new row copies creator and create time from its tree record rather than
                    // reading them again.
                    rowDetail.set("creator", permTreeDy.get("creator"));
                    rowDetail.set("createtime", permTreeDy.get("createtime"));

                    newDataPermPermRows.add(rowDetail);
                }
                // dseq is the 0-based row position; the row numbers in error messages are 1-based.
                rowDetail.set("dseq", i);
                rowDetail.set("permval", rowDy.getPermVal());
                DynamicObjectCollection rowDetailDys = rowDetail.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection rowTextDys = rowDetail.getDynamicObjectCollection("textentryentity");
                // Text entries are always rebuilt from scratch, while dimension entries are
                // matched by seq and overwritten in place.
                rowTextDys.clear();
                Map<Integer, DynamicObject> rowDetailDyMap = new HashMap<>();
                if (CollectionUtils.isNotEmpty(rowDetailDys)) {
                    // If the stored dimension entries and the row's dimension beans differ in
                    // count, the row is skipped with an error. The record stays queued, but the
                    // error blocks the save.
                    if (rowDetailDys.size() != rowDy.getPermMemberBeanList().stream().filter(b -> b instanceof PermDimMemberBean).count()) {
                        addLog(authData.getAuthType(), authData.getName(), String.format(ResManager.loadKDString("\u7b2c%s\u884c\u8bb0\u5f55\u5339\u914d\u4e0d\u5bf9\u3002", "DataRoleSaveOp_3", "epm-epbs-business"), i + 1));
                        continue;
                    }
                    for (DynamicObject rowDetailDy : rowDetailDys) {
                        rowDetailDyMap.putIfAbsent(rowDetailDy.getInt("seq"), rowDetailDy);
                    }
                }

                // Builds the row's duplicate key from its dimension members as "memberid&scope"
                // joined by "|", in bean order.
                StringJoiner sj = new StringJoiner("|");
                for (PermMemberBean bean : rowDy.getPermMemberBeanList()) {
                    DynamicObject rowDetailDy;
                    // Text beans become new text entries. Other non-dimension beans are ignored
                    // and add nothing to the key.
                    if (!(bean instanceof PermDimMemberBean)) {
                        if (bean instanceof TextPermMemberBean) {
                            TextPermMemberBean permMemberBean = (TextPermMemberBean) bean;
                            rowDetailDy = rowTextDys.addNew();
                            rowDetailDy.set("config", permMemberBean.getText());
                            rowDetailDy.set("datatype", permMemberBean.getType());
                            rowDetailDy.set("seq", permMemberBean.getSeq());
                        }
                        continue;
                    }
                    PermDimMemberBean permMemberBean = (PermDimMemberBean) bean;
                    // An entry with the same seq is reused; otherwise a new entry is appended.
                    if (rowDetailDyMap.containsKey(permMemberBean.getSeq())) {
                        rowDetailDy = rowDetailDyMap.get(permMemberBean.getSeq());
                    } else {
                        rowDetailDy = rowDetailDys.addNew();
                    }

                    Long memId = IDUtils.toLong(permMemberBean.getMemberid());
                    // A member with no positive id, dimension number or entity number logs an
                    // error and stops reading this row's members; the duplicate check below still
                    // runs on the partial key.
                    if (memId <= 0L || StringUtils.isEmpty(permMemberBean.getDimnumber()) || StringUtils.isEmpty(permMemberBean.getEntityNumber())) {
                        addLog(authData.getAuthType(), authData.getName(), String.format(ResManager.loadKDString("\u7b2c%s\u884c\u6210\u5458\u4e0d\u5b8c\u6574\u3002", "DataRoleSaveOp_4", "epm-epbs-business"), i + 1));
                        break;
                    }
                    rowDetailDy.set("memberid", memId);
                    rowDetailDy.set("scope", permMemberBean.getScope());
                    rowDetailDy.set("dimnumber", permMemberBean.getDimnumber());
                    rowDetailDy.set("entitynumber", permMemberBean.getEntityNumber());
                    rowDetailDy.set("seq", permMemberBean.getSeq());

                    sj.add(permMemberBean.getMemberid() + "&" + permMemberBean.getScope());
                }

                String str = sj.toString();
                // When a second row repeats a key, both 1-based row numbers are logged, e.g. rows
                // 1 and 3. The break leaves the row loop, so later rows of this tab are not
                // processed.
                if (sampleValidateMap.containsKey(str)) {
                    addLog(authData.getAuthType(), authData.getName(),
                            String.format(ResManager.loadKDString("\u7b2c%1$d\u884c\u548c\u7b2c%2$d\u914d\u7f6e\u6210\u5458\u76f8\u540c\u3002",
                                    "DataRoleSaveOp_8", "epm-epbs-business"),
                                    sampleValidateMap.get(str), (i + 1)));
                    break;
                }
                // Rows with no dimension members give an empty key and are not recorded for
                // duplicate checks.
                if (StringUtils.isNotEmpty(sj.toString()))
                    sampleValidateMap.put(sj.toString(), i + 1);
            } else {
                addLog(authData.getAuthType(), authData.getName(), String.format(ResManager.loadKDString("\u7b2c%s\u884c\u672a\u8bbe\u7f6e\u6743\u9650\u503c\u3002", "DataRoleSaveOp_2", "epm-epbs-business"), i + 1));
            }
        }
    }

    /**
     * Builds the role-user link only for a new role whose stored type maps to a user type, tying
     * the role to the authTypeId user or group. Otherwise it returns an empty list.
     */
    protected Collection<DynamicObject> createAssignRecord(DynamicObject role) {
        ModelUserTypeEnum type = ModelUserTypeEnum.indexOfVal(role.getString("type"));
        if (isNew() && type != null) {
            DynamicObject roleUser = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_roleuser");
            roleUser.set("role", getRoleId());
            roleUser.set("creator", RequestContext.getOrCreate().getCurrUserId());
            roleUser.set("createtime", TimeServiceHelper.now());
            roleUser.set("user", IDUtils.toLong(view.getFormShowParameter().getCustomParam(AUTH_TYPE_ID)));
            // Lowercases with Locale.ENGLISH so the stored user type does not depend on the
            // server's default locale.
            roleUser.set("usertype", type.name().toLowerCase(Locale.ENGLISH));

            return Collections.singleton(roleUser);
        }
        return Collections.emptyList();
    }

    public boolean save(boolean isExit) {
        // Order matters: the role must exist with its id before the tree walk, because new tree
        // records take getRoleId() as their role.
        if (validateRoleBaseInfo()) {
            DynamicObject dataRoleDy = getOrCreateDataRole();
            Collection<DynamicObject> assignRecords = createAssignRecord(dataRoleDy);
            buildDataPermLeftTreeAndRigthRows();
            // All collected errors are shown together, grouped under each auth type's description,
            // with each tab's messages joined as "[a;b]". Nothing is written.
            if (!errLogs.isEmpty()) {
                StringJoiner sj = new StringJoiner("\n");
                // The auth type int is turned into a byte through its decimal string, so it must
                // lie in the byte range.
                errLogs.forEach((authtype, e) -> {
                    sj.add(String.format(ResManager.loadKDString("\"%s\"\u4e0b",
                            "DataRoleSaveOp_9", "epm-epbs-business"),
                            AuthTypeEnum.indexof(Byte.parseByte(authtype + "")).getDesc()));
                    e.forEach((name, list) -> {
                        sj.add(
                                ResManager.loadKDString("%1$s\u6388\u6743\u8bbe\u7f6e\u201c%2$s\u201d\u7684\u914d\u7f6e\u3002",
                                        "DataRoleSaveOp_10", "epm-epbs-business",
                                        name, list.stream().collect(Collectors.joining(";", "[", "]"))));
                    });
                });
                view.showTipNotification(sj.toString());
                return false;
            }
            // The following writes run inside one transaction opened by TXUtils.required.
            TXUtils.required(tx -> {
                // The role is stored first, so records written afterwards that carry its id are
                // saved after it.
                SaveServiceHelper.save(new DynamicObject[]{dataRoleDy});
                // 删除没用到的树节点和分组、行数据
                if (!rmDataRolePermTree.isEmpty()) {
                    // Removing a tree record also deletes every assignment row whose permtree
                    // points at it.
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("epbs_dataperm_tree"),
                            rmDataRolePermTree.toArray(new Object[0]));
                    QFilter qFilter = new QFilter("permtree", "in", rmDataRolePermTree);
                    DeleteServiceHelper.delete("epbs_dataperm_assign", qFilter.toArray());
                }
                // 删除数据权限实体表并且删除entryEntity
                if (!rmDataPermRows.isEmpty()) {
                    // Removes rows that disappeared from changed nodes, by row id.
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("epbs_dataperm_assign"),
                            rmDataPermRows.toArray(new Object[0]));
                }
                // 保存
                saveOrUpdate(assignRecords, newDataRolePermTree, updateDataRolePermTree, newDataPermPermRows, updateDataPermRows);
                // 缓存已保存的树节点id
                Map<Long, Boolean> treeIds = new HashMap<>(10);
                // Rebuilds the cache map from this save: untouched ids map to false, and new and
                // updated tree ids map to true. Ids not in the current tree are dropped.
                noUpdateTreeIds.forEach(e -> treeIds.put(IDUtils.toLong(e), false));
                newDataRolePermTree.forEach(e -> {
                    Boolean b = treeIds.put(e.getLong("id"), true);
                });
                updateDataRolePermTree.forEach(e -> {
                    Boolean b = treeIds.put(e.getLong("id"), true);
                });
                // Writing an empty map clears the cache key instead of storing an empty map.
                cacheRoleWithTreeIds(view.getPageCache(), treeIds);
                // 缓存树结构
                AbstractTreeBuilder.cacheNode((TreeView) view.getControl("treeviewap"), getRootNode());

                // 更新页面缓存
                view.getPageCache().put(DATAROLE_ID, "" + getRoleId());

                // The role id is now in the page cache, so the next save treats the role as
                // existing. The role's cached permissions are invalidated so readers see the new
                // data.
                DataPermCacheHelper.invalidateDataPermCache(getRoleId());
                (isExit ? view.getParentView() : view).showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "DataRoleSaveOp_5", "epm-epbs-business"));
                // When isExit is set, the success notice goes to the parent view; in both cases
                // data is returned to the parent.
                view.returnDataToParent(new EpbsOperationResult());
                // 写日志
                ModelUserTypeEnum type = ModelUserTypeEnum.indexOfVal(dataRoleDy.getString("type"));
                // Typed roles log against the user or user-group number; untyped roles log against
                // the role number.
                if (type == ModelUserTypeEnum.USER) {
                    OperationLogUtil.writeLog(
                            AppTypeEnum.EPBS.getAppNum(),
                            "epbs_usergroup_user",
                            OperationTypeEnum.SAVE,
                            new MultiLangEnumBridge("\u6309\u7528\u6237\u6570\u636e\u6743\u9650\u6388\u6743\u4fdd\u5b58\u6210\u529f\u3002",
                                    "DataRoleSaveOp_7", "epm-epbs-business"),
                            UserDistributeServiceHelper.getUserOrUserGroup2Number(type, Long.valueOf(getAuthTypeId())));
                } else if (type == ModelUserTypeEnum.USERGROUP) {
                    OperationLogUtil.writeLog(
                            AppTypeEnum.EPBS.getAppNum(),
                            "epbs_usergroup_user",
                            OperationTypeEnum.SAVE,
                            new MultiLangEnumBridge("\u6309\u7528\u6237\u7ec4\u6570\u636e\u6743\u9650\u6388\u6743\u4fdd\u5b58\u6210\u529f\u3002",
                                    "DataRoleSaveOp_11", "epm-epbs-business"),
                            UserDistributeServiceHelper.getUserOrUserGroup2Number(type, Long.valueOf(getAuthTypeId())));
                } else {
                    OperationLogUtil.writeLog(
                            AppTypeEnum.EPBS.getAppNum(),
                            "epbs_dataperm_role",
                            OperationTypeEnum.SAVE,
                            new MultiLangEnumBridge("\u6570\u636e\u89d2\u8272\u201c%1$s\u201d\u4fdd\u5b58\u6210\u529f\u3002",
                                    "DataRoleSaveOp_6", "epm-epbs-business",
                                    new Object[]{dataRoleDy.getString("number")}),
                            dataRoleDy.getString("number"));
                }
                // Clears the form's DATA_CHANGED cache entry.
                view.getPageCache().remove("DATA_CHANGED");
            });
            return true;
        }
        return false;
    }

    /**
     * Saves each non-empty collection as one batch, in argument order, so roles and tree records
     * go in before the rows that refer to them.
     */
    public void saveOrUpdate(Collection<DynamicObject>... list) {
        for (Collection<DynamicObject> dys : list)
            if (CollectionUtils.isNotEmpty(dys))
                SaveServiceHelper.save(dys.toArray(new DynamicObject[0]));
    }

    /**
     * 获取页面缓存中的树节点id集合
     *
     * @param pageCache
     * @return
     */
    public static Map<Long, Boolean> getRoletoTreeIds(IPageCache pageCache) {
        // Same read as the instance helper: an empty cache entry yields an immutable empty map,
        // otherwise the deserialized map.
        String treeIdStr = pageCache.get(LOADING_TREEIDS_CACHE);
        return StringUtils.isEmpty(treeIdStr) ? Collections.emptyMap() : (Map<Long, Boolean>) ObjectSerialUtil.deSerializedBytes(treeIdStr);
    }

    public static void cacheRoleWithTreeIds(IPageCache pageCache, Map<Long, Boolean> treeIds) {
        // An empty map removes the key, so readers fall back to an empty map rather than
        // deserializing one.
        if (!treeIds.isEmpty()) {
            pageCache.put(LOADING_TREEIDS_CACHE, ObjectSerialUtil.toByteSerialized(treeIds));
        } else {
            pageCache.remove(LOADING_TREEIDS_CACHE);
        }
    }

    public static void cacheRoleWithTreeIds(IPageCache pageCache, long treeId) {
        // Copies into a HashMap because the map read from the cache may be the immutable empty
        // map. The id is then flagged true so the next save reloads and updates that node.
        Map<Long, Boolean> treeIds = new HashMap<>(getRoletoTreeIds(pageCache));
        treeIds.put(treeId, true);
        cacheRoleWithTreeIds(pageCache, treeIds);
    }

    // endregion

}
