/*
 * An AuthSetRowBean row with its own pkId, an ordered list of PermMemberBean members, a dseq and
 * an int permission value; equality and hashing use pkId alone.
 */
package kd.epm.epbs.business.permission.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.epm.epbs.business.permission.data.AuthSetRowBean;

public class TabRowBean extends AuthSetRowBean {

    private static final long serialVersionUID = 6986780168136294470L;
    private List<PermMemberBean> permMemberBeanList;

    private int dseq;

    private int permVal;

    private long pkId;


    public TabRowBean(long groupsetId, long pkId) {
        // groupsetId goes to the parent, while pkId is kept here and alone decides equality.
        super(groupsetId);
        this.pkId = pkId;
    }

    public long getPkId() {
        return pkId;
    }

    public List<PermMemberBean> getPermMemberBeanList() {
        // Returns an immutable empty list when none is set, so adding through the returned list
        // fails; use addPermMemberBean instead.
        return permMemberBeanList == null ? Collections.emptyList() : permMemberBeanList;
    }

    public void setPermMemberBeanList(List<PermMemberBean> permMemberBeanList) {
        this.permMemberBeanList = permMemberBeanList;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public int getPermVal() {
        return permVal;
    }

    public void setPermVal(int permVal) {
        this.permVal = permVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TabRowBean that = (TabRowBean) o;
        // Rows with the same pkId are equal even if groupset, members or permVal differ, so a
        // HashSet keeps only the first of them; a subclass instance never equals a TabRowBean.
        return pkId == that.pkId;
    }

    @Override
    public int hashCode() {

        return Objects.hash(pkId);
    }

    public void addPermMemberBean(PermMemberBean permMemberBean) {
        if (permMemberBeanList == null) {
            // The list is created lazily on the first add.
            permMemberBeanList = new ArrayList<>();
        }
        permMemberBeanList.add(permMemberBean);
    }
}
