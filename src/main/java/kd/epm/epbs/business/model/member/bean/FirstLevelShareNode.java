/*
 * Pairs a member id with its tree node and that node's parent node, held as a plain mutable holder
 * with no logic of its own. The constructor takes a primitive id, so construction always stores a
 * non-null id; the setter accepts a boxed Long and so can later store null.
 */
package kd.epm.epbs.business.model.member.bean;

import kd.bos.entity.tree.TreeNode;

public class FirstLevelShareNode {
    private Long memberId;
    private TreeNode treeNode;
    private TreeNode parentNode;

    public FirstLevelShareNode(long memberId, TreeNode treeNode, TreeNode parentNode) {
        this.memberId = memberId;
        this.treeNode = treeNode;
        this.parentNode = parentNode;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public TreeNode getTreeNode() {
        return treeNode;
    }

    public void setTreeNode(TreeNode treeNode) {
        this.treeNode = treeNode;
    }

    public TreeNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(TreeNode parentNode) {
        this.parentNode = parentNode;
    }
}
