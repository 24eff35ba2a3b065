/*
 * Create, update and delete request bound to a table, adding a cube identifier; each instance
 * starts with the current user id and an empty row list.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;

import kd.epm.epbs.common.util.UserUtils;

public class BizTableCUDRequest extends BizDataModelCUDRequest {

    private static final long serialVersionUID = 4085714416344814998L;

    // cube标识
    protected String cube;

    public BizTableCUDRequest() {
        this.userId = String.valueOf(UserUtils.getUserId());
        this.rows = new ArrayList<>(8);
    }
}
