package kd.epm.epbs.common.tree;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * Builds a tree whose nodes a subclass queries: queryTreeNode gives the nodes by parent id, and
 * the nodes under the root's id become the root's children.
 *
 * @param <T> what the tree is built from
 */
public abstract class SimpleDynamicTreeBuilder<T extends DynamicTreeContext> extends AbstractTreeBuilder {

    protected T _cxt;

    /**
     * The tree control the tree is built for. The page's plug-in hands it in.
     */
    protected TreeView treeView;

    public SimpleDynamicTreeBuilder(T cxt) {
        this._cxt = cxt;
        this.root = new TreeNode("", "#", "");
    }

    public void setTreeView(TreeView treeView) {
        this.treeView = treeView;
    }

    /**
     * The nodes of the tree keyed by their parent's id.
     */
    protected abstract Map<String, List<TreeNode>> queryTreeNode();

    public TreeNode createTreeNode() {
        if (_cxt.getRootName() != null) {
            root.setText(_cxt.getRootName());
        }
        Map<String, List<TreeNode>> map = queryTreeNode();
        List<TreeNode> children = map.get(root.getId());
        if (children != null) {
            root.addChildren(children);
        }
        return root;
    }

    /**
     * Called after the tree is built, before it is cached.
     */
    protected void createTreeNodeAfter() {
    }
}
