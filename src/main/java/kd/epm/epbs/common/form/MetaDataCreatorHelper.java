package kd.epm.epbs.common.form;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records which generated form belongs to which business object, one record per object and key
 * (entity epbs_metadatacreator).
 */
public class MetaDataCreatorHelper {

    private static final String ENTITY = "epbs_metadatacreator";

    private MetaDataCreatorHelper() {
    }

    /**
     * The form number recorded for the object, or the given number when none is recorded.
     */
    public static String findEntityId(String number, String bizId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "formnumber",
                new QFilter[]{new QFilter("bizid", "=", Long.parseLong(bizId))});
        return row == null ? number : row.getString("formnumber");
    }

    /**
     * Records the form number of the object under the key, replacing an earlier record.
     */
    public static void save(long bizId, String key, String formNumber) {
        QFilter[] filters = new QFilter("bizid", "=", bizId).and("datakey", "=", key).toArray();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "bizid,datakey,formnumber", filters);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("bizid", bizId);
            row.set("datakey", key);
        }
        row.set("formnumber", formNumber);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Removes the forms recorded for the objects under the keys (with their list layouts), then
     * the records.
     */
    public static void delete(Collection bizIds, String[] keys) {
        if (bizIds == null || bizIds.isEmpty()) {
            return;
        }
        QFilter[] filters = new QFilter("bizid", "in", bizIds).and("datakey", "in", keys).toArray();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "formnumber", filters)) {
            MetadataDao.deleteByNumber(row.getString("formnumber"));
            MetadataDao.deleteByNumber(row.getString("formnumber") + BizModelMetaDataHelper.LIST_SUFFIX);
        }
        DeleteServiceHelper.delete(ENTITY, filters);
    }
}
