package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A member of a dimension as it stands in one view: one row of the dimension type's member tree
 * entity. A share member stands for another member of the dimension (refMemberId) at a further
 * place in the tree.
 */
public class MemberBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private final MemberBean parent;

    private final List<MemberBean> children = new ArrayList<>(0);

    private final Long viewId;

    private final long viewGpId;

    private final Long refMemberId;

    /**
     * A member with a parent is added to the parent's children, so members are to be created
     * parents first and, under one parent, in their order.
     */
    public MemberBean(long id, String number, MemberBean parent, Long viewId, long viewGpId, Long refMemberId) {
        super(id, number);
        this.parent = parent;
        this.viewId = viewId;
        this.viewGpId = viewGpId;
        this.refMemberId = refMemberId;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public MemberBean getParent() {
        return parent;
    }

    public List<MemberBean> getChildren() {
        return children;
    }

    public Long getViewId() {
        return viewId;
    }

    public long getViewGpId() {
        return viewGpId;
    }

    /**
     * The id of the member a share member stands for; 0 for a member that is not a share.
     */
    public Long getRefMemberId() {
        return refMemberId;
    }

    public boolean isShare() {
        return refMemberId != null && refMemberId != 0L;
    }
}
