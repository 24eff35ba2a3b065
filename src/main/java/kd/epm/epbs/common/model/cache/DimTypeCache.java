package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * The dimension types of all applications (epbs_dimtype), each read once when first asked for.
 */
public class DimTypeCache {

    private final Map<Long, DimTypeBean> dimTypeMap = new ConcurrentHashMap<>(16);

    /**
     * The dimension type with this id, or null when there is none.
     */
    public DimTypeBean getDimTypeById(long id) {
        DimTypeBean dimType = dimTypeMap.get(id);
        if (dimType == null) {
            DynamicObject row = QueryServiceHelper.queryOne("epbs_dimtype", "id,number,membertreemodel",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (row == null) {
                return null;
            }
            dimType = new DimTypeBean(id, row.getString("number"), row.getString("membertreemodel"));
            dimTypeMap.put(id, dimType);
        }
        return dimType;
    }
}
