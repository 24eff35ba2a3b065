/*
 * Loads a data role's saved permissions into permission tabs kept in the page cache, and holds the
 * tab-key, tree-node and form-entry conversions the permission pages use.
 * createModelTabManagerCache queries the role's permission trees and their assignment rows. It
 * folds the flattened rows into TabRowBean lists per model and group set, then builds one
 * TabManagerBean per authorization-set row of each model and auth type. Beans that have rows are
 * registered under their first-level tab through TabManagerHelper. Other helpers turn form entry
 * fields into row and member beans, encode tree node data, and merge new subtrees into a cached
 * tree, returning the leaf to focus.
 */
package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class DataRoleUtils {

    /**
     * These five field prefixes get a detail index appended by transformMemberBean, so the entry
     * fields for the first detail are "range_dim0", "number_dim0" and so on.
     */
    public static final String RANGE_DIM = "range_dim";
    public static final String NUMBER_DIM = "number_dim";
    public static final String NAME_DIM = "name_dim";
    public static final String VIEW_DIM = "view_dim";
    public static final String INFO_DIM = "info_dim";
    public static final Log LOG = LogFactory.getLog(DataRoleUtils.class);
    public static final String FOCUS_NODE_DATA = "focusNodeData";
    public static final String FOCUS_NODE_ID = "focusNodeId";
    public static final String FOCUS_PARENTNODE_ID = "focusParentNodeId";

    public static final String TAB_DIMENSION = "tab_dimension";
    public static final String TAB_BUSINESS = "tab_business";
    public static final String TAB_MANGE = "tab_mange";
    public static final String TAB_REF_MODEL = "tab_refmodel";
    public static final String TAB_PERMISSIONENTITY = "tab_permissionentity";
    public final static String SECOND_LEVEL_TABAP = "tabap1";
    public final static String FIRST_LEVEL_TABAP = "tabap";

    /**
     * Only three tab keys are listed here; TAB_REF_MODEL and TAB_PERMISSIONENTITY are not among
     * them.
     */
    public static final String[] FIRST_LEVEL_TABS = {
            TAB_DIMENSION, TAB_BUSINESS, TAB_MANGE
    };

    public static final String AUTH_BIZ_BEANS = "authBizBeans";
    public static final String SELECT_BIZMODEL_ID = "leftTreeBizModelId";
    public static final String SELECT_TREE_ID = "leftTreelId";
    public static final String DELETE_BIZMODEL_ID = "deleteLeftTreeBizModelId";
    public static final String SELECT_BIZMODEL_ENTITYNUMBER = "leftTreeEntityNumber";
    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String USERGROUP = "usergroup";

    public static final String PAGE_ID_LIST = "pageIdList";
    public static final String USER = "user";
    public static final String DATA_CHANGED = "DATA_CHANGED";


    /**
     * Maps a first-level tab key to its auth type, including the reference-model tab. Any other
     * key gives null, and a null key throws NullPointerException because the switch is on a
     * String.
     */
    public static AuthTypeEnum getAuthType(String firstLevelTab) {
        switch (firstLevelTab) {
            case TAB_DIMENSION: {
                return AuthTypeEnum.DIM;
            }
            case TAB_BUSINESS: {
                return AuthTypeEnum.BIZ;
            }
            case TAB_MANGE: {
                return AuthTypeEnum.ADMIN;
            }
            case TAB_REF_MODEL:{
                return AuthTypeEnum.REF_MODEL;
            }
        }
        return null;
    }


    /**
     * Resolves the focused node id from the tree state against the root cached for this tree view,
     * so it sees nodes added to that cached root.
     */
    public static TreeNode getFocusTreeNode(TreeView treeView) {
        TreeNode rootWithCache = AbstractTreeBuilder.getRootWithCache(treeView);
        return rootWithCache.getTreeNode(treeView.getTreeState().getFocusNodeId());
    }

    /**
     * A null or empty string yields a new empty TabManager; otherwise the bytes are deserialized.
     * Only the cast to TabManager is checked at runtime, not the generic element type.
     */
    public static TabManager<TabInfo<DynamicObjectCollection>> getTabManager(String serializedStr) {
        return StringUtils.isNotEmpty(serializedStr) ? (TabManager<TabInfo<DynamicObjectCollection>>) ObjectSerialUtil.deSerializedBytes(serializedStr) : new TabManager<>();
    }

    /**
     * Builds the page-cache key for a model's first-level tab managers; for example, 1001 gives
     * "modelFirstLevelTabManagers#1001".
     */
    @NotNull
    public static String genCacheModelFirstLevelTabManagers(long entityPrimaryId) {
        return String.format("modelFirstLevelTabManagers#%d", entityPrimaryId);
    }

    /**
     * Rebuilds the tab cache for one role: trees are grouped by model and auth type, assignments
     * are grouped by model, and both are joined in createTabManagerBean. Nothing is added when the
     * role has no trees.
     */
    public static void createModelTabManagerCache(long roleId, IPageCache pageCache) {

        // 查询左树数据，构造权限视图
        DynamicObjectCollection leftTreeDys = QueryServiceHelper.query("epbs_dataperm_tree",
                "id,model,entryentity.groupset,entryentity.authtype", new QFilter[]{new QFilter("role", "=", roleId)});


        // Keys are "model_authtype", for example "1001_2". The query returns one row per tree
        // entry, so a tree can appear several times here and its id can repeat in permTreeIds.
        Map<String, List<DynamicObject>> permTreeDys = new LinkedHashMap<>();
        QFBuilder qFilter = new QFBuilder();
        List<Long> permTreeIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(leftTreeDys)) {
            return;
        }
        leftTreeDys.forEach(dy -> {
            permTreeDys.computeIfAbsent(dy.getString("model") + "_" + dy.getInt("entryentity.authtype"), k -> new ArrayList<>()).add(dy);
            permTreeIds.add(dy.getLong("id"));
        });

        Map<Long, List<DynamicObject>> modelId2AssignDys = new LinkedHashMap<>();

        // The sort by model, dseq and entry seq keeps rows and their dimension members in display
        // order. Each assignment comes back once per entry, which createTabRowBean folds together.
        DynamicObjectCollection rowDetails = QueryServiceHelper.query("epbs_dataperm_assign", "id,groupset,permtree.id,permtree.model,permval," +
                        "entryentity.id,entryentity.memberid,entryentity.scope,entryentity.dimnumber,entryentity.entitynumber,entryentity.seq,textentryentity.datatype,textentryentity.config",
                qFilter.add("permtree", "in", permTreeIds).toArray(), "permtree.model,dseq,entryentity.seq");

        rowDetails.forEach(rowDetail -> modelId2AssignDys.computeIfAbsent(rowDetail.getLong("permtree.model"), k -> new ArrayList<>()).add(rowDetail));

        Map<Long, Map<Long, List<TabRowBean>>> modelGroupId2Rows = createTabRowBean(modelId2AssignDys);

        createTabManagerBean(pageCache, permTreeDys, modelGroupId2Rows);
    }

    /**
     * Returns model id → group set id → rows, all in query order. Flattened rows for the same
     * assignment are merged into one TabRowBean through its list equality.
     */
    private static Map<Long, Map<Long, List<TabRowBean>>> createTabRowBean(Map<Long, List<DynamicObject>> modelId2AssignDys) {
        Map<Long, Map<Long, List<TabRowBean>>> modelGroupId2Rows = new LinkedHashMap<>();

        modelId2AssignDys.forEach((modelId, dys) -> {
            if (CollectionUtils.isEmpty(dys)) {
                return;
            }

            for (DynamicObject dynamicObject : dys) {

                long id = dynamicObject.getLong("id");
                modelGroupId2Rows.putIfAbsent(modelId, new LinkedHashMap<>());

                long groupId = dynamicObject.getLong("groupset");
                TabRowBean tabRowBean = new TabRowBean(groupId, id);

                Map<Long, List<TabRowBean>> groupId2Row = modelGroupId2Rows.get(modelId);
                groupId2Row.putIfAbsent(tabRowBean.getGroupId(), new ArrayList<>());
                // A match here means an earlier flattened row of the same assignment already
                // created the bean.
                int index = groupId2Row.get(tabRowBean.getGroupId()).indexOf(tabRowBean);

                // The existing bean is reused so this row's member is added to it. Because of
                // this, permval is read only from the first flattened row of an assignment.
                if (index > -1) {
                    tabRowBean = groupId2Row.get(groupId).get(index);
                } else {
                    groupId2Row.get(tabRowBean.getGroupId()).add(tabRowBean);
                    tabRowBean.setPermVal(dynamicObject.getInt("permval"));
                }

                // 只有存在分录时才添加维度成员
                if (dynamicObject.getLong("entryentity.id") != 0) {

					PermDimMemberBean permMemberBean = new PermDimMemberBean(dynamicObject.getLong("entryentity.id"));
                    permMemberBean.setMemberid(dynamicObject.getString("entryentity.memberid"));
                    permMemberBean.setScope(dynamicObject.getInt("entryentity.scope"));
                    permMemberBean.setDimnumber(dynamicObject.getString("entryentity.dimnumber"));
                    permMemberBean.setEntityNumber(dynamicObject.getString("entryentity.entitynumber"));
                    permMemberBean.setSeq(dynamicObject.getInt("entryentity.seq"));
                    tabRowBean.addPermMemberBean(permMemberBean);
                }
            }
        });
        return modelGroupId2Rows;
    }

    /**
     * For each model and auth type key, builds that type's tab beans from authorization sets
     * limited to the tree's group sets. It attaches the permission tree id and the saved rows, and
     * adds a tab for each bean that has rows.
     */
    private static void createTabManagerBean(IPageCache pageCache, Map<String, List<DynamicObject>> permTreeDys, Map<Long, Map<Long, List<TabRowBean>>> modelGroupId2Rows) {
        permTreeDys.forEach((k, v) -> {

            // For example, "1001_2" gives model "1001" and auth type byte 2.
            String[] split = k.split("_");
            String modelId = split[0];
            AuthTypeEnum authTypeEnum = AuthTypeEnum.indexof(Byte.parseByte(split[1]));
            long modelIdLong = Long.parseLong(modelId);


			// Entries without a positive group set are dropped. Collectors.toMap throws
			// IllegalStateException if two entries of the same model and auth type share a group
			// set.
			Map<Long, Long> groupId2Id = v.stream().filter(dy -> dy.getLong("entryentity.groupset") > 0).collect(Collectors.toMap(dy -> dy.getLong("entryentity.groupset"), dy -> dy.getLong("id")));

            List<AuthBizBean> authBizBeans = AuthSetUtils.queryAuthSets(authTypeEnum, modelIdLong, null, 1, new QFilter("entryentity.group", "in", groupId2Id.keySet()));

            List<TabManagerBean> tabManagerBeans = processAuthBizBean(authBizBeans, modelIdLong);

            // One helper per model id string, so tabs from different models stay in separate
            // managers.
            TabManagerHelper<TabManagerBean> tabManagerHelper = TabManagerHelper.getInstance(pageCache, modelId);

            tabManagerBeans.forEach(tabManagerBean -> {

                if (groupId2Id.containsKey(tabManagerBean.getGroupId())) {
                    tabManagerBean.setPermTreeId(groupId2Id.get(tabManagerBean.getGroupId()));
                }

                // Groups with no saved rows are skipped, so only group sets that have assignments
                // get a tab.
                List<TabRowBean> tabRowBeans = modelGroupId2Rows.getOrDefault(modelIdLong, Collections.emptyMap()).getOrDefault(tabManagerBean.getGroupId(), Collections.emptyList());
                if (CollectionUtils.isNotEmpty(tabRowBeans)) {
                    tabManagerBean.setTabRowBeans(tabRowBeans);
                    tabManagerHelper.addTab(pageCache, authTypeEnum2FirstLevelTab(authTypeEnum), false, tabManagerBean);
                }
            });
        });
    }

    /**
     * Inverse of getAuthType; any other type gives an empty string, and a null type throws
     * NullPointerException.
     */
    public static String authTypeEnum2FirstLevelTab(AuthTypeEnum authType) {
        switch (authType) {
            case DIM:
                return TAB_DIMENSION;
            case BIZ:
                return TAB_BUSINESS;
            case ADMIN:
                return TAB_MANGE;
            case REF_MODEL:
                return TAB_REF_MODEL;
			default:
				break;
        }
        return "";
    }

    /**
     * Unlike getAuthType, the reference-model tab and any other key give null here.
     */
    public static AuthTypeEnum firstLevelTab2AuthTypeEnum(String firstLevelTab) {
        switch (firstLevelTab) {
            case TAB_DIMENSION:
                return AuthTypeEnum.DIM;
            case TAB_BUSINESS:
                return AuthTypeEnum.BIZ;
            case TAB_MANGE:
                return AuthTypeEnum.ADMIN;
			default:
				break;
        }
        return null;
    }

    /**
     * Produces one TabManagerBean for every row in each bean's data map, using that bean's own
     * auth type and biz id and the given model id.
     */
    public static List<TabManagerBean> processAuthBizBean(List<AuthBizBean> authBizBeanList, long selectleftTreeModelId) {

        List<TabManagerBean> tabManagerBeans = new ArrayList<>();
        authBizBeanList.forEach(authBizBean -> authBizBean.getDatas().forEach((k, rowBean) -> {
			TabManagerBean tabManagerBean = createTabManagerBean(rowBean, AuthTypeEnum.indexof(authBizBean.getAuthType()),
					selectleftTreeModelId, authBizBean.getAuthbiz());

            tabManagerBeans.add(tabManagerBean);
        }));
        return tabManagerBeans;
    }

    /**
     * The name joins detail names with "-" and the number joins lower-cased dimension numbers with
     * "|". For example, details (Entity, Entity) and (Account, Account) give name "Entity-Account"
     * and number "entity|account"; no details give "" for both.
     */
    @NotNull
    public static TabManagerBean createTabManagerBean(AuthSetRowBean rowBean, AuthTypeEnum type, long selectleftTreeModelId, long bizId) {
        StringJoiner authNameBuilder = new StringJoiner("-");
        StringJoiner authNumberBuilder = new StringJoiner("|");
        rowBean.getDetails().forEach(detail -> {
            authNameBuilder.add(detail.getName());
            authNumberBuilder.add(detail.getDimNumber().toLowerCase(Locale.ENGLISH));
        });


        TabManagerBean tabManagerBean = new TabManagerBean(rowBean.getGroupId());
        tabManagerBean.setNumber(authNumberBuilder.toString());
        tabManagerBean.setName(authNameBuilder.toString());
        tabManagerBean.setAuthType(type.getType());
        tabManagerBean.setParentTabKey(authTypeEnum2FirstLevelTab(type));
        tabManagerBean.setModelId(selectleftTreeModelId);
        tabManagerBean.setBizId(bizId);
        tabManagerBean.setAuthSetRowBean(rowBean);
        return tabManagerBean;
    }


    /**
     * Queries the authorization sets for one group set and returns the bean for the first biz bean
     * whose data map holds that group. The query uses modelId, but the bean records
     * selectBizModelId. When no set matches, it throws KDBizException with a message saying the
     * combination type does not exist and the authorization settings should be checked.
     */
    public static TabManagerBean createTabManagerBean(AuthTypeEnum authTypeEnum, long modelId, String appNum, long selectBizModelId, long groupSetId) {
        List<AuthBizBean> authBizBeans = AuthSetUtils.queryAuthSets(authTypeEnum, modelId, appNum, 1, new QFilter("entryentity.group", "=", groupSetId));
        if (CollectionUtils.isNotEmpty(authBizBeans)) {
            for (AuthBizBean authBizBean : authBizBeans) {
                Map<Long, AuthSetRowBean> dataMap = authBizBean.getDatas();
                if (dataMap.containsKey(groupSetId)) {
                    AuthSetRowBean authSetRowBean = dataMap.get(groupSetId);
                    TabManagerBean tabManagerBean = createTabManagerBean(authSetRowBean, authTypeEnum, selectBizModelId, authBizBean.getAuthbiz());

                    return tabManagerBean;
                }
            }
        }
        throw new KDBizException(ResManager.loadKDString("当前组合类型不存在，请检查授权设置。", "DataRoleUtils_1", "epm-epbs-business", new Object[0]));
    }

    /**
     * Builds a row from a form entry whose check fields are named after the lower-cased
     * DataPermValEnum names. GIVE adds to the first of WRITE, READ and NOT_PERM that is set,
     * checked in that order. EXCEPT or MANAGE replace the value, and GIVE is dropped with them.
     * With give and write set, the value is GIVE.getVal() + WRITE.getVal(); with nothing set, it
     * is 0.
     */
    public static TabRowBean transfer2TabRowBean(TabManagerBean data, DynamicObject entry, int dseq) {
        TabRowBean tabRowBean = new TabRowBean(data.getGroupId(), entry.getLong("id"));
        tabRowBean.setDseq(dseq);

        boolean hasGivePerm = entry.getBoolean(DataPermValEnum.GIVE.name().toLowerCase(Locale.ENGLISH));
        int permVal = 0;
        if (hasGivePerm) {
            permVal = DataPermValEnum.GIVE.getVal();
        }

        if (entry.getBoolean(DataPermValEnum.WRITE.name().toLowerCase(Locale.ENGLISH))) {

            permVal = permVal + DataPermValEnum.WRITE.getVal();
        } else if (entry.getBoolean(DataPermValEnum.READ.name().toLowerCase(Locale.ENGLISH))) {
            permVal = permVal + DataPermValEnum.READ.getVal();
        } else if (entry.getBoolean(DataPermValEnum.NOT_PERM.name().toLowerCase(Locale.ENGLISH))) {
            permVal = permVal + DataPermValEnum.NOT_PERM.getVal();
        } else if (entry.getBoolean(DataPermValEnum.EXCEPT.name().toLowerCase(Locale.ENGLISH))) {
            permVal = DataPermValEnum.EXCEPT.getVal();
        } else if (entry.getBoolean(DataPermValEnum.MANAGE.name().toLowerCase(Locale.ENGLISH))) {
            permVal = DataPermValEnum.MANAGE.getVal();
        }


        tabRowBean.setPermVal(permVal);

        // One member bean is read for each detail of the authorization-set row, using field
        // suffixes 0 to size−1, so the entry must have fields for every index.
        List<AuthSetDetailBean> details = data.getAuthSetRowBean().getDetails();
        int i = 0;
        for (; i < details.size(); i++) {
            tabRowBean.addPermMemberBean(transformMemberBean(entry, i));
        }
        return tabRowBean;
    }

    /**
     * Reads the fields suffixed with index i; for i = 1 these are "info_dim1", "range_dim1",
     * "number_dim1", "name_dim1" and "view_dim1". The index also becomes the member's seq.
     */
    public static PermDimMemberBean transformMemberBean(DynamicObject entry, int i) {
        PermDimMemberBean permMemberBean = new PermDimMemberBean();
        permMemberBean.setInfoDim(entry.getString(
                        INFO_DIM + i));
        permMemberBean.setScope(entry.getInt(RANGE_DIM + i));
        permMemberBean.setDimnumber(entry.getString(NUMBER_DIM + i));
        permMemberBean.setName(entry.getString(NAME_DIM + i));
        permMemberBean.setViewName(entry.getString(VIEW_DIM + i));
        permMemberBean.setSeq(i);
        return permMemberBean;
    }

    /**
     * For example, 1001 and "epbs_model" give "1001&epbs_model", which the overload below splits
     * back apart.
     */
    public static String genTreeNodeData(long treeId, String entityNumber){

        return treeId+"&"+entityNumber;
    }

    /**
     * Node data must be a String holding "&". Without it, split returns one element and split[1]
     * throws ArrayIndexOutOfBoundsException; any text after a second "&" is not returned.
     */
    public static Pair<String, String>  genTreeNodeData(TreeNode node){

        String text = (String)node.getData();

        String[] split = text.split("&");

        return  Pair.onePair(split[0], split[1]);
    }


    /**
     * When insertNode's id is not found under root, the whole subtree is attached and its first
     * childless node found by iterate becomes the focus. Otherwise its children are merged
     * recursively into the matching node, and the first focus any child returns wins. It returns
     * empty when every node already exists.
     */
    public static Optional<TreeNode> matchAndInsertTreeNode(TreeNode insertNode, TreeNode root) {
        Optional<TreeNode> focusNode = Optional.empty();
        TreeNode treeNode = root.getTreeNode(insertNode.getId());

        if (treeNode == null) {
            root.addChild(insertNode);
            List<TreeNode> list = new ArrayList<>(1);
            insertNode.iterate(4, e -> {
                if (CollectionUtils.isEmpty(e.getChildren())) {
                    list.add(e);
                }
            });
            focusNode = Optional.of(list.get(0));
        } else {
            if (CollectionUtils.isNotEmpty(insertNode.getChildren()))
                for (TreeNode child : insertNode.getChildren()) {
                    Optional<TreeNode> s = matchAndInsertTreeNode(child, treeNode);
                    if (s.isPresent() && !focusNode.isPresent()) {
                        focusNode = s;
                    }
                }
        }

        return focusNode;
    }

    /**
     * Same merge as matchAndInsertTreeNode, but existing matching nodes also take the inserted
     * node's text, so renamed items show their new names.
     */
    public static Optional<TreeNode> replaceAndInsertTreeNode(TreeNode insertNode, TreeNode root) {
        Optional<TreeNode> focusNode = Optional.empty();
        TreeNode treeNode = root.getTreeNode(insertNode.getId());

        if (treeNode == null) {
            root.addChild(insertNode);
            List<TreeNode> list = new ArrayList<>(1);
            insertNode.iterate(4, e -> {
                if (CollectionUtils.isEmpty(e.getChildren())) {
                    list.add(e);
                }
            });
            focusNode = Optional.of(list.get(0));
        } else {
            // 更新名称
			treeNode.setText(insertNode.getText());
            if (!CollectionUtils.isEmpty(insertNode.getChildren())) {
                for (TreeNode child : insertNode.getChildren()) {
                    Optional<TreeNode> s = replaceAndInsertTreeNode(child, treeNode);
                    if (s.isPresent() && !focusNode.isPresent()) {
                        focusNode = s;
                    }
                }
            }
        }

        return focusNode;
    }

    /**
     * Walks up parents until it reaches a node whose data type is "epbs_model" or whose parent id
     * is "#", and returns that node's id as a long. It returns 0 when a parent cannot be found
     * under root.
     */
    public static long getEpbsModelId(TreeNode root, TreeNode selectNode) {
		// Nodes with null data are never matched here and only pass the lookup on to their parent.
		boolean flag = selectNode.getData() != null
                && ("epbs_model".equals(genTreeNodeData(selectNode).p2) || "#".equals(selectNode.getParentid()));
        if (flag) {
            return IDUtils.toLong(selectNode.getId());
        } else {

            TreeNode treeNode = root.getTreeNode(selectNode.getParentid());
            if (treeNode != null) {
                return getEpbsModelId(root, treeNode);
            }
        }
        return 0L;
    }

}
