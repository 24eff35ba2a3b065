package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * A member of a dimension combination checked against business permissions.
 */
public class MemberPermItem implements Serializable {

    private static final long serialVersionUID = 1L;
}
