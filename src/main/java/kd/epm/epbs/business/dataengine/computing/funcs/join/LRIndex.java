package kd.epm.epbs.business.dataengine.computing.funcs.join;

import java.io.Serializable;

/**
 * Index of one column in the left row and in the right row of a join.
 */
public class LRIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int left;

    private final int right;

    public LRIndex(int left, int right) {
        this.left = left;
        this.right = right;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }
}
