package kd.epm.epbs.common.tree;

import java.io.Serializable;

/**
 * What a tree is built from. Subclasses say where its nodes come from.
 */
public class TreeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The text of the tree's root node.
     */
    private String rootName;

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }
}
