package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * The dimension types of all applications (epbs_dimtype), each read once when first asked for.
 */
public class DimTypeCache {

    private static final String FIELDS = "id,number,type,appnumber,membertreemodel,basemembermodel";

    private final Map<Long, DimTypeBean> dimTypeMap = new ConcurrentHashMap<>(16);

    /**
     * The dimension type with this id, or null when there is none.
     */
    public DimTypeBean getDimTypeById(long id) {
        DimTypeBean dimType = dimTypeMap.get(id);
        if (dimType == null) {
            DynamicObject row = QueryServiceHelper.queryOne("epbs_dimtype", FIELDS,
                    new QFilter[]{new QFilter("id", "=", id)});
            if (row == null) {
                return null;
            }
            dimType = toBean(row);
            dimTypeMap.put(id, dimType);
        }
        return dimType;
    }

    /**
     * The dimension type of this kind that the application defines, or null when it defines none.
     */
    public DimTypeBean getDimType(String appNum, DimTypeEnum dimTypeEnum) {
        for (DimTypeBean dimType : dimTypeMap.values()) {
            if (dimType.getDimTypeEnum() == dimTypeEnum && appNum.equals(dimType.getAppNum())) {
                return dimType;
            }
        }
        DynamicObject row = QueryServiceHelper.queryOne("epbs_dimtype", FIELDS,
                new QFilter[]{new QFilter("appnumber", "=", appNum),
                        new QFilter("type", "=", String.valueOf(dimTypeEnum.getValue()))});
        if (row == null) {
            return null;
        }
        DimTypeBean dimType = toBean(row);
        dimTypeMap.put(dimType.getId(), dimType);
        return dimType;
    }

    private static DimTypeBean toBean(DynamicObject row) {
        return new DimTypeBean(row.getLong("id"), row.getString("number"), row.getString("membertreemodel"),
                row.getString("basemembermodel"), row.getString("type"), row.getString("appnumber"));
    }
}
