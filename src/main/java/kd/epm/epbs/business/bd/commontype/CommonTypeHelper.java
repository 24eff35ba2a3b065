package kd.epm.epbs.business.bd.commontype;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 通用类型：按类型和应用维护的编码、名称，如多维操作类型（olapoptype）
 */
public class CommonTypeHelper {

    public static final String ENTITY = "epbs_commontype";

    /**
     * Common types of the given type that belong to the app.
     */
    public static QFilter getCommonQfilter(String type, String appNum) {
        return new QFilter("type", "=", type).and("appnum", "=", appNum);
    }

    /**
     * Rows with id, number and name, ordered by number.
     */
    public static DynamicObjectCollection query(QFilter filter) {
        return QueryServiceHelper.query(ENTITY, "id,number,name", filter.toArray(), "number");
    }
}
