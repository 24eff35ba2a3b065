/*
 * Plain bean describing a share member to create in a view. The constructor sets its identity and
 * tree position. The aggregation operator, display order and leaf flag are set through setters
 * afterwards, starting as null, zero and true.
 */
package kd.epm.epbs.business.model.member.bean;

/**
 * A share member to be created in a view: a place in the tree (parent, level, long number,
 * order) that stands for an existing member.
 */
public class ShareMember {

    private long id;

    private long pid;

    /**
     * The member the share stands for.
     */
    private long memberId;

    private int level;

    private String longNumber;

    private long viewId;

    private String number;

    private String aggoprt;

    private int dseq;

    /**
     * Starts true, so a share member counts as a leaf unless setLeaf(false) is called.
     */
    private boolean leaf = true;

    /**
     * Leaves every id, level and order at zero and every string null.
     */
    public ShareMember() {
    }

    public ShareMember(long id, long pid, long memberId, int level, String longNumber, long viewId, String number) {
        this.id = id;
        this.pid = pid;
        this.memberId = memberId;
        this.level = level;
        this.longNumber = longNumber;
        this.viewId = viewId;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    /**
     * Autoboxes the primitive field, so the returned Long is never null; an unset parent comes
     * back as 0.
     */
    public Long getPid() {
        return pid;
    }

    public long getMemberId() {
        return memberId;
    }

    public int getLevel() {
        return level;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public long getViewId() {
        return viewId;
    }

    public String getNumber() {
        return number;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}
