package kd.epm.epbs.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree: its id, its parent and its children.
 *
 * @param <K> type of the id
 * @param <N> type of the nodes
 */
public class TreeBean<K, N extends TreeBean> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K id;

    private N parent;

    private List<N> childs;

    public TreeBean(K id) {
        this.id = id;
    }

    public K getId() {
        return id;
    }

    public N getParent() {
        return parent;
    }

    public void setParent(N parent) {
        this.parent = parent;
    }

    /**
     * Null until a child is added.
     */
    public List<N> getChilds() {
        return childs;
    }

    public void addChild(N child) {
        if (childs == null) {
            childs = new ArrayList<>(4);
        }
        childs.add(child);
    }
}
