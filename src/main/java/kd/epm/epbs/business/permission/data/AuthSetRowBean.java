package kd.epm.epbs.business.permission.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A permission group of an auth set: its id, whether it takes part in permission control, and
 * its details in order.
 */
public class AuthSetRowBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long groupId;

    private final boolean hasPerm;

    private final List<AuthSetDetailBean> details = new ArrayList<>(2);

    public AuthSetRowBean(long group) {
        this(group, true);
    }

    public AuthSetRowBean(long group, boolean hasPerm) {
        this.groupId = group;
        this.hasPerm = hasPerm;
    }

    public long getGroupId() {
        return groupId;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public List<AuthSetDetailBean> getDetails() {
        return details;
    }
}
