/*
 * Inserts rows into a table of the data engine database, using the field list preset for a data
 * model. The fields are looked up first by main model and then by data model. Every row of one
 * call is stamped with a single generated id before the write is done through a CUD wrapper on the
 * routed data source.
 */
package kd.epm.epbs.business.rules.computing;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.CUDWrapperFactory;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

public class RuleJobDataServiceHelper {
    private static final Log LOG = LogFactory.getLog(RuleJobDataServiceHelper.class);



    /**
     * A null or empty row list logs a warning and returns 0 without querying fields or touching
     * the database.
     */
    public static int insertData(long dataModelId, String table, List<Map<String, Object>> rows) {
        if (CollectionUtils.isEmpty(rows)){
            LOG.warn("插入的行rows为空");
            return 0;
        }
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", dataModelId);
        DynamicObjectCollection fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter});
        if (CollectionUtils.isEmpty(fields)) {
            // Falls back to matching the id as a data model when no fields are found with it as a
            // main model.
            filter = new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", dataModelId);
            fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter});
        }


        if (CollectionUtils.isEmpty(fields)){
            throw new RuleException(ResManager.loadKDString("模型%s无法查询到字段", "RuleJobDataServiceHelper_1", "epm-epbs-business", dataModelId));
        }
        AbsDataSource dataSource = EpbsDataSourceFactory.getDataSource(EPDMConstant.getDBRoute().getRouteKey(), true);
        CUDWrapper cudWrapper = CUDWrapperFactory.factory(dataSource);

        // One id is generated per call and written into fsourcetype of each row, mutating the
        // caller's maps, so all rows inserted together share the same value.
        String logId = GlobalIdUtil.genGlobalLongId() + "";
        rows.forEach(map -> {
            map.put("fsourcetype", logId);
        });
        // Returns whatever the wrapper's create call reports for the given table, field list and
        // rows.
        return cudWrapper.create(dataSource, table, fields, rows);
    }
}
