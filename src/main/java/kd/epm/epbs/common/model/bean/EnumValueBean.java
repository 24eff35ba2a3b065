package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A value of an enumeration (epbs_enum_val). Text values form a tree: each knows its parent, its
 * children, its long number (the numbers from the root joined with '!'), its level and its order
 * under its parent.
 */
public class EnumValueBean extends PropValueBean {

    private static final long serialVersionUID = 1L;

    private long parentId;

    private String longNumber;

    private int level;

    private Long seq;

    private boolean leaf;

    private final List<EnumValueBean> children = new ArrayList<>(4);

    public EnumValueBean(long id, String number) {
        super(id, number);
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The order under the parent (dseq).
     */
    public Long getSeq() {
        return seq;
    }

    public void setSeq(Long seq) {
        this.seq = seq;
    }

    public boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * The direct children, in their order.
     */
    public List<EnumValueBean> getChildren() {
        return children;
    }
}
