// Stand-in for the platform's base-data service: the filter of the base data an organization may
// use; an entity with a use or create organization is limited to that organization, other
// entities are not limited (null).
package kd.bos.servicehelper.basedata;

import host.db.Metadata;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        MainEntityType type = Metadata.get(entityName);
        if (type.getProperty("useorg") != null) {
            return new QFilter("useorg", "=", orgId);
        }
        if (type.getProperty("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        return null;
    }
}
