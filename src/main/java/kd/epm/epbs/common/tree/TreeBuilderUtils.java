package kd.epm.epbs.common.tree;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * Helpers for building trees out of rows.
 */
public class TreeBuilderUtils {

    /**
     * The text of a node for the row's number and name; the name alone when no show type is set.
     */
    public static String getShowText(ShowTypeEnum showType, DynamicObject dy) {
        if (showType == ShowTypeEnum.NUMBER) {
            return dy.getString("number");
        }
        if (showType == ShowTypeEnum.NUMBER_NAME) {
            return dy.getString("number") + " " + dy.getString("name");
        }
        return dy.getString("name");
    }

    /**
     * The text of a node for the row's number and name, as for a data object.
     */
    public static String getShowText(ShowTypeEnum showType, Row row) {
        if (showType == ShowTypeEnum.NUMBER) {
            return row.getString("number");
        }
        if (showType == ShowTypeEnum.NUMBER_NAME) {
            return row.getString("number") + " " + row.getString("name");
        }
        return row.getString("name");
    }

    /**
     * Hangs the nodes of the map (parent id to child nodes) under each other, starting with the
     * nodes under the builder's root. Each parent id that gets attached leaves the map, so what is
     * left besides the root's entry are branches whose parent is not in the tree.
     */
    public static void recursionTree(Map<String, List<TreeNode>> treeMap, AbstractTreeBuilder builder) {
        List<TreeNode> top = treeMap.get(builder.getRoot().getId());
        if (top != null) {
            for (TreeNode node : top) {
                attach(node, treeMap);
            }
        }
    }

    private static void attach(TreeNode node, Map<String, List<TreeNode>> treeMap) {
        List<TreeNode> children = treeMap.remove(node.getId());
        if (children != null) {
            node.addChildren(children);
            for (TreeNode child : children) {
                attach(child, treeMap);
            }
        }
    }
}
