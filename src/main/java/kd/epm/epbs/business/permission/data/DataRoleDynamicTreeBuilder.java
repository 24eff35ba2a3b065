/*
 * Builds the permission tree for data roles with up to three top branches: business models under
 * "0", EPDM data models under the catalog root, and EPML under its own root. queryTreeNode reads
 * the admin rights, loads rows from the context entity, and looks up each row's display name by
 * entity number. It then hangs EPDM models under their catalog chains and records which branches
 * the user may see in a bit flag stored in the page cache. createTreeNodeAfter prunes the built
 * tree, and createTreeNode2Cache keeps only the branch of the selected tab; hasTab reads the
 * stored flag back.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.business.permission.funcPerm.EpdmFuncPermHelper;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.CommonConstant;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCateBean;
import kd.epm.epbs.common.cache.permset.EpdmAuthSetBeanCache;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class DataRoleDynamicTreeBuilder<T extends DynamicTreeContext> extends SimpleDynamicTreeBuilder<T>{
    /**
     * Page cache key under which queryTreeNode stores permFlag; hasTab reads it back.
     */
    private static final String TAB_FLAG = "epbs.dataroletab";
    public static final String SELECT_PERM_TAB = "selectPermTab";
    public static final String MODEL_TREE_ROOT_ID = "0";
    public static final String EPDM_TREE_ROOT_ID = "2002574111513845493";
    public static final Long EPML_TREE_ROOT_ID = 1000000000000000001L;

    /**
     * The synthetic root has id "#", which is the key that top-level nodes are grouped under in
     * treeMap.
     */
    public DataRoleDynamicTreeBuilder(T cxt) {
        super(cxt);
        root = new TreeNode("","#","");
    }

    // bit 1: model admin, bit 2: epdm, bit 4: epml
    private int permFlag = 7;
    public boolean isHasEpdm() {
        return (permFlag & 0x2) == 2;
    }

    public boolean hasModelAdmin() {
        return (permFlag & 0x1) == 1;
    }

    public boolean isHasEpml() {
        return (permFlag & 0x4) == 4;
    }

    /**
     * Maps an entity number to (row id to tree id); it decides which entities need a second name
     * query.
     */
    Map<String,Map<Long,Long>> bizModel2EntityNumberMap = new HashMap<>(16);
    private TreeNode epdmTreeNode;
    private TreeNode epmlTreeNode;
    /**
     * Filled at the start of queryTreeNode; rmNoPermNode reads it, so it needs queryTreeNode to
     * have run first.
     */
    private Map<String, Collection<Object>> adminType2Ids;

    private boolean hasEpdmPerm() {
        return  AuthSetUtils.checkModelId(2002574111513845493L) && EpdmFuncPermHelper.hasEpdmAdminPerm();
    }
    /**
     * Reuses a cached root when present; createTreeNode, createTreeNodeAfter and caching run only
     * when none is found.
     */
    public AbstractTreeBuilder createTreeNode2Cache(@NotNull TreeView treeView) {
        TreeNode node = getRootWithCache(treeView);
        if (node != null) {
            root = node;
        } else {
            root = createTreeNode();
            createTreeNodeAfter();
            cacheNode(this.treeView, root);
        }
        if(CollectionUtils.isEmpty(root.getChildren())){
            return this;
        }

        // Pruning runs on every call, even on a cached root, so the shown tree always matches the
        // current tab. "modeltab" keeps "0", "epmltab" keeps the EPML root, and anything else,
        // including null, keeps the EPDM root.
        String selectTab = this.treeView.getView().getPageCache().get(SELECT_PERM_TAB);
        if("modeltab".equals(selectTab)){
            root.getChildren().removeIf(e->e.getId().equals(EPDM_TREE_ROOT_ID) || e.getId().equals(EPML_TREE_ROOT_ID + ""));
        } else if("epmltab".equals(selectTab)){
            root.getChildren().removeIf(e->e.getId().equals(EPDM_TREE_ROOT_ID) || e.getId().equals(MODEL_TREE_ROOT_ID));
        }else{
            root.getChildren().removeIf(e->e.getId().equals(MODEL_TREE_ROOT_ID) || e.getId().equals(EPML_TREE_ROOT_ID + ""));
        }
        return this;
    }

    /**
     * Returns false when the user has no app-type admin entry at all.
     */
    public static boolean checkAppAdmin(Map<String, Collection<Object>> adminType2Ids,AppTypeEnum appType) {
        Collection<Object> objects = adminType2Ids.get(BizAdminTypeEnum.EPBS_APPTYPE.getValue());
        return objects != null && objects.contains(appType.getAppNum());
    }

    @Override
    protected Map<String, List<TreeNode>> queryTreeNode(){
        // Each failed check below subtracts its bit from permFlag. permFlag starts at 7 and each
        // bit is subtracted at most once here, so a subtraction clears exactly that bit.
        adminType2Ids = BizAdminHelper.getAdminType2Ids(null);
        Map<String,List<TreeNode>> treeMap = new HashMap<>(16);
        String needCachePermTab = null;
        // Later matches overwrite needCachePermTab, so the priority is modeltab over epmltab over
        // epdmtab. For example, an admin of EPDM and EPML without model rights ends with
        // "epmltab".
        if(checkAppAdmin(adminType2Ids, AppTypeEnum.EPDM) && AuthSetUtils.checkModelId(2002574111513845493L)){
            needCachePermTab = "epdmtab";
        }else{
            permFlag -=2;
            // Without EPDM rights, catalog and data-model rows are filtered out of the query.
            _cxt.addFilter(new QFilter("entitynumber","not in", Arrays.asList("epdm_datamodel_catalog","epdm_datamodel")));
        }
        if(checkAppAdmin(adminType2Ids, AppTypeEnum.EPML)){
            needCachePermTab = "epmltab";
        }else{
            permFlag -= 4;
        }
        if (CollectionUtils.isNotEmpty(adminType2Ids.get(BizAdminTypeEnum.EPBS_MODEL.getValue()))) {
            needCachePermTab = "modeltab";
            treeMap.computeIfAbsent(getRoot().getId(),k->new ArrayList<>(3))
                    .add(new TreeNode(getRoot().getId(),MODEL_TREE_ROOT_ID, CommonConstant.getModelTitleName()));
        }else{
            permFlag --;
        }
        if(StringUtils.isNotEmpty(needCachePermTab)){
            treeView.getView().getPageCache().put(SELECT_PERM_TAB, needCachePermTab);
        }
        Map<Long, EpdmDataModelCateBean> dataModelCateMap = EpdmDataModelCacheHelper.get().getDataModelCateMap();

        Map<Long,TreeNode> map = new LinkedHashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", _cxt.getBaseEntityId(), _cxt.getSelectFields(), _cxt.getqFilters(), _cxt.getOrderby())) {
            ds.iterator().forEachRemaining(row -> {
                String entityNumber = row.getString("entitynumber");
                long treeId = row.getLong("treeid");
                long modelId = row.getLong("id");
                // Only entity numbers longer than six characters are gathered for the name lookup
                // below; other nodes keep their null text.
                if (entityNumber.length() > 6 ) {
                    bizModel2EntityNumberMap.computeIfAbsent(entityNumber,k->new HashMap<>(16)).put(modelId,treeId);
                }
                TreeNode treeNode1 = new TreeNode(row.getString("parent"), row.getString("id"), null,
                        DataRoleUtils.genTreeNodeData(treeId, entityNumber));
                if (entityNumber.equals("emr_businessdomain")) {
                    treeNode1.setDisabled(true);
                }
                treeNode1.setType(row.getString("type"));
                map.put(modelId, treeNode1);
            });
        }
        // The EPML row, if queried, is taken out of map and reused as the branch root; otherwise a
        // root with tree id 0 is created. Either way it is parented to "#".
        if(isHasEpml()) {
            epmlTreeNode = map.remove(EPML_TREE_ROOT_ID);
            if(epmlTreeNode == null){
                epmlTreeNode = new TreeNode(getRoot().getId(),EPML_TREE_ROOT_ID + "",AppTypeEnum.EPML.getDesc(),DataRoleUtils.genTreeNodeData(0, AppTypeEnum.EPML.getAppNum()));
            } else{
                epmlTreeNode.setText(AppTypeEnum.EPML.getDesc());
            }
            epmlTreeNode.setParentid(getRoot().getId());
            treeMap.computeIfAbsent(getRoot().getId(), k -> new ArrayList<>(3))
                    .add(epmlTreeNode);
        }
        if(isHasEpdm()){
            // Removing the catalog entry keeps catalogs out of the per-entity name query below;
            // only the root catalog's tree id is used, defaulting to 0.
            epdmTreeNode = getEpdmRootTreeNode(bizModel2EntityNumberMap.remove("epdm_datamodel_catalog"));
            if(epdmTreeNode != null){
                treeMap.computeIfAbsent(getRoot().getId(), k -> new ArrayList<>(2))
                        .add(epdmTreeNode);
            }
        }
        EpdmAuthSetBeanCache authSet = EpdmDataModelCacheHelper.get().getAuthSet();
        bizModel2EntityNumberMap.forEach((entityNumber, ids) -> {
            // epbs_model exposes shownumber aliased as number, and data models also fetch their
            // catalog as parent, so each query returns the fields that getShowText and the
            // reparenting read.
            String numberField =  "epbs_model".equals(entityNumber) ? "shownumber as number" : "number";
            if(entityNumber.equals("epdm_datamodel")){
                numberField += ",catalog as parent";
            }
            QueryServiceHelper.query(entityNumber, "id,name," + numberField,new QFilter("id","in",ids.keySet()).toArray())
                    .forEach(dy->{
                        TreeNode treeNode1 = map.get(dy.getLong("id"));
                        treeNode1.setText(TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(),dy));
                        if(entityNumber.equals("epdm_datamodel")){
                            Long parentId = dy.getLong("parent");
                            // A data model whose catalog fails the auth-set check is dropped. One
                            // that passes is moved under its catalog, and the catalog chain up to
                            // the top is added to treeMap.
                            if(authSet.checkCateId(parentId)){
                                treeNode1.setParentid(parentId + "");
                                iterateGenEpdmTreeNode(parentId,dataModelCateMap,treeMap);
                            }else{
                                treeNode1 = null;
                            }
                        }
                        if(treeNode1 != null){
                            treeMap.computeIfAbsent(treeNode1.getParentid(),k->new ArrayList<>(2)).add(treeNode1);
                        }
                    });
        });
        TreeBuilderUtils.recursionTree(treeMap,this);
        // After recursion, each group whose parent key is longer than 10 characters gets a
        // placeholder node with that id and no text, attached under "#".
        if(treeMap.size() > 1){
            List<TreeNode> rootNodes = treeMap.get("#");
            Iterator<Map.Entry<String, List<TreeNode>>> iterator = treeMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, List<TreeNode>> next = iterator.next();
                if(next.getKey().length() > 10){
                    TreeNode treeNode = new TreeNode("#", next.getKey(), null);
                    treeNode.addChildren(next.getValue());
                    iterator.remove();
                    rootNodes.add(treeNode);
                }
            }
        }

        // Saves the final flag, for example 5 when the user has model and EPML rights but not
        // EPDM.
        treeView.getView().getPageCache().put(TAB_FLAG, permFlag + "");
        return treeMap;
    }

    /**
     * The model tab tests bit 1 and the EPDM tab tests bit 2; any other key tests bit 4. With flag
     * 5, "modeltab" is true, "epdmtab" is false and "epmltab" is true.
     */
    public static boolean hasTab(IPageCache pageCache,String tabKey){
        int flag = D.i(pageCache.get(TAB_FLAG));
        if("modeltab".equals(tabKey)){
            return (flag & 0x1) == 1;
        }
        if("epdmtab".equals(tabKey)){
            return (flag & 0x2) == 2;
        }
        return (flag & 0x4) == 4;
    }

    /**
     * Walks from the given category up through its ancestors. Each ancestor missing from its
     * parent's list in treeMap is added as a disabled type "2" node, and a category without a
     * parent gets no node. The callback returns true when the node was missing and false once it
     * already exists.
     */
    public static void iterateGenEpdmTreeNode(long id,Map<Long, EpdmDataModelCateBean> cateMap,Map<String,List<TreeNode>> treeMap){
        EpdmDataModelCateBean cateBean = cateMap.get(id);
        cateBean.iterateUpContainSelf(bean->{
            long parentId = bean.getParent() != null ? bean.getParent().getId() : 0;
            String nodeId = bean.getId() + "";
            List<TreeNode> siblings = treeMap.get(parentId + "");
            if(siblings == null || siblings.stream().noneMatch(n -> nodeId.equals(n.getId()))){
                if(parentId != 0) {
                    TreeNode treeNode = new TreeNode(parentId + "", bean.getId() + "", bean.getNameString());
                    treeNode.setDisabled(true);
                    treeNode.setType("2");
                    treeMap.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>(2))
                            .add(treeNode);
                }
                return true;
            }
            return false;
        });
    }


    /**
     * Returns null when the fixed root catalog is absent from the cache. Otherwise it builds a "#"
     * child that carries the model name and the catalog's tree id, or 0.
     */
    public static TreeNode getEpdmRootTreeNode(Map<Long,Long> epdmRoot) {
        EpdmDataModelCateBean bean = EpdmDataModelCacheHelper.get().getDataModelCateMap().get(2002574111513845493L);
        if (bean != null) {
            Long treeId = epdmRoot == null ? Long.valueOf(0L) :  epdmRoot.getOrDefault(bean.getId(), 0L);
            return new TreeNode("#", bean.getId() + "", EpdmDataModelCacheHelper.get().getModel().getNameString(),
                    DataRoleUtils.genTreeNodeData(treeId, "epdm_datamodel_catalog"));
        }
        return null;
    }

    @Override
    protected void createTreeNodeAfter() {
        super.createTreeNodeAfter();
        // Tree ids are collected before iterateDel runs, so ids of nodes pruned afterwards are
        // still cached, each marked false.
        Map<Long, Boolean> treeIds = new HashMap<>(10);
        rmNoPermNode(BizAdminTypeEnum.EPBS_MODEL, MODEL_TREE_ROOT_ID);
        getRoot().iterate(100,tn->{
            if(tn.getData() != null && StringUtils.isNotEmpty(tn.getData().toString())){
                treeIds.put(IDUtils.toLong(DataRoleUtils.genTreeNodeData(tn).p1),false);
            }
        });
        iterateDel(getRoot());
        DataRoleSaveOp.cacheRoleWithTreeIds(treeView.getView().getPageCache(),treeIds);
    }

    /**
     * With admin ids, only children of parentId whose numeric id is in the set survive. Without
     * any, the whole parentId branch is removed from the root.
     */
    protected void rmNoPermNode(BizAdminTypeEnum adminTypeEnum, String parentId) {
        Collection<Object> modelIds = adminType2Ids.get(adminTypeEnum.getValue());
        if (CollectionUtils.isNotEmpty(modelIds)) {
            TreeNode treeNode = getRoot().getTreeNode(parentId);
            if (treeNode != null && treeNode.getChildren() != null) {
                treeNode.getChildren().removeIf(e -> !modelIds.contains(IDUtils.toLong(e.getId())));
            }
        }else if(getRoot().getChildren() != null){
            getRoot().getChildren().removeIf( e-> parentId.equals(e.getId()));
        }
    }


    /**
     * Post-order pruning: children are handled first, so a category left empty by removals is
     * itself removed. For example, catalog A holding only an empty catalog B loses B, then A. The
     * EPDM and EPML roots are never removed; when they are empty, their tree id is reset to 0.
     */
    private boolean iterateDel(TreeNode treeNode){
        if(CollectionUtils.isNotEmpty(treeNode.getChildren())){
            Iterator<TreeNode> iterator = treeNode.getChildren().iterator();
            while (iterator.hasNext()){
                if(iterateDel(iterator.next())){
                    iterator.remove();
                }
            }
        }
        if("2".equals(treeNode.getType()) && CollectionUtils.isEmpty(treeNode.getChildren())){
            if(treeNode == epdmTreeNode){
                treeNode.setData(DataRoleUtils.genTreeNodeData(0, "epdm_datamodel_catalog"));
                return false;
            }
            if(treeNode == epmlTreeNode){
                treeNode.setData(DataRoleUtils.genTreeNodeData(0, AppTypeEnum.EPML.getAppNum()));
                return false;
            }
            return true;
        }
        return false;
    }
}
