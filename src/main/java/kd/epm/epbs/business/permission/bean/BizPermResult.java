/*
 * Permission result whose payload maps Long ids to DataPermValEnum values.
 */
package kd.epm.epbs.business.permission.bean;

import java.util.Collections;
import java.util.Map;

import kd.epm.epbs.common.enums.DataPermValEnum;

public class BizPermResult extends AbstractPermResult<Map<Long, DataPermValEnum>> {


    public BizPermResult(boolean hasAllPerm, Map<Long, DataPermValEnum> data) {
        super(hasAllPerm, data);
    }

    public BizPermResult(Map<Long, DataPermValEnum> data) {
        super(data);
    }

    /**
     * Never returns null: a missing map becomes an immutable empty map, so callers can iterate
     * over it but cannot put into it.
     */
    @Override
    public Map<Long, DataPermValEnum> getData() {
        return super.getData() == null ? Collections.emptyMap() : super.getData();
    }
}
