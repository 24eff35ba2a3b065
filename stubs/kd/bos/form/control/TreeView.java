// Stand-in for the platform's tree control: keeps the node given the focus.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeView(String key) {
        super(key);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node == null ? null : node.getId());
    }

    private final java.util.List<TreeNode> nodes = new java.util.ArrayList<>();
    private String clickedParentId;
    private String clickedNodeId;

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public java.util.List<TreeNode> getNodes() {
        return nodes;
    }

    /** Keeps the node clicked, and gives it the focus. */
    public void treeNodeClick(String parentId, String nodeId) {
        this.clickedParentId = parentId;
        this.clickedNodeId = nodeId;
        treeState.setFocusNodeId(nodeId);
    }

    public String getClickedParentId() {
        return clickedParentId;
    }

    public String getClickedNodeId() {
        return clickedNodeId;
    }
}
