package kd.epm.epbs.common.member.f7.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CommonServiceHelper;

/**
 * Builds the member tree of the member picker: the members the parameter's filters give, read
 * from the member tree entity of the dimension's type, hung under their parents.
 */
public abstract class BaseDynamicTreeBuilder {

    private final AbstractMemberF7Parameter f7Parameter;

    /**
     * The nodes shown selected.
     */
    private final List<TreeNode> selected = new ArrayList<>(16);

    private boolean showRoot = true;

    protected BaseDynamicTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    protected AbstractMemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    public List<TreeNode> getSelected() {
        return selected;
    }

    public boolean isShowRoot() {
        return showRoot;
    }

    public void setShowRoot(boolean showRoot) {
        this.showRoot = showRoot;
    }

    /**
     * The tree and the node to focus on; the page cache is the picker's.
     */
    public TreeNode buildTree(IPageCache pageCache) {
        selected.clear();
        return buildRootTree(pageCache);
    }

    protected String getInitFields() {
        return f7Parameter.fields();
    }

    protected String getInitOrder() {
        return f7Parameter.getOrderBy();
    }

    protected QFilter[] getInitFilters() {
        return f7Parameter.filters(true).toArray();
    }

    /**
     * The rows of the members the picker shows, each with the fields the parameter names.
     */
    protected List<Map<String, Object>> queryInitData() {
        String entity = EpbsModelCacheHelper.get(f7Parameter.getModelId())
                .getDimTypeByDimensionId(f7Parameter.getDimensionId()).getMemberTreemodel();
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entity, getInitFields(), getInitFilters(),
                getInitOrder())) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }

    /**
     * A root node over the members; a member whose parent is not shown hangs under the root.
     */
    protected TreeNode buildRootTree(IPageCache pageCache) {
        TreeNode root = new TreeNode("", "root", "root");
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(64);
        for (Map<String, Object> row : queryInitData()) {
            TreeNode node = new TreeNode(String.valueOf(row.get("parent.id")), String.valueOf(row.get("id")),
                    F7TreeUtils.nodeShowType(row, f7Parameter.getShowType()));
            Object leaf = row.get("isleaf");
            node.setLeaf(leaf instanceof Boolean ? (Boolean) leaf : "1".equals(String.valueOf(leaf)));
            nodeMap.put(node.getId(), node);
            if (checkHasSelect(node.getId())) {
                selected.add(node);
            }
        }
        for (TreeNode node : nodeMap.values()) {
            TreeNode parent = nodeMap.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else {
                node.setParentid(root.getId());
                root.addChild(node);
            }
        }
        return root;
    }

    /**
     * Whether the node is one of the selected members; only when the selection is to be marked
     * (function type 1).
     */
    protected boolean checkHasSelect(String nodeId) {
        List<SelectedData> selectedMembers = f7Parameter.getSelectedMembers();
        if (f7Parameter.getFunctionType() != 1 || selectedMembers == null) {
            return false;
        }
        for (SelectedData selectedData : selectedMembers) {
            if (nodeId.equals(String.valueOf(selectedData.getId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The node the tree opens at: the first selected member's, or the root.
     */
    protected TreeNode getFocusNode(TreeNode root) {
        TreeNode node = selected.isEmpty() ? null : root.getTreeNode(selected.get(0).getId());
        return node == null ? root : node;
    }
}
