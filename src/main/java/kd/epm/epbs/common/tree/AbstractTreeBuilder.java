package kd.epm.epbs.common.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Builds the nodes of a tree control. The root of a built tree is kept in the page cache of the
 * control's page, under the control's key, so later requests of the page reuse it.
 */
public abstract class AbstractTreeBuilder {

    private static final String ROOT_CACHE_KEY = "epbs.treeroot#";

    protected TreeNode root;

    public TreeNode getRoot() {
        return root;
    }

    /**
     * The root cached for the control, or null when none is.
     */
    public static TreeNode getRootWithCache(TreeView treeView) {
        String serial = treeView.getView().getPageCache().get(ROOT_CACHE_KEY + treeView.getKey());
        return StringUtils.isEmpty(serial) ? null : (TreeNode) ObjectSerialUtil.deSerializedBytes(serial);
    }

    public static void cacheNode(TreeView treeView, TreeNode root) {
        treeView.getView().getPageCache().put(ROOT_CACHE_KEY + treeView.getKey(), ObjectSerialUtil.toByteSerialized(root));
    }
}
