package kd.epm.epbs.common.thirdapp.isc;

import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.bean.IscResult;
import kd.epm.epbs.common.thirdapp.isc.bean.IscStateResult;
import kd.epm.epbs.common.util.IDUtils;

/**
 * Calls the integration application's service: importing schemes, running a copy trigger between
 * data sources and reading a run's state.
 */
public class IscServiceHelper {

    private static final String CLOUD_ID = "isc";

    private static final String APP_ID = "iscb";

    private static final String SERVICE_NAME = "IscDataCopyService";

    /**
     * Imports the integration resource (schemes, triggers, web APIs) at the class-path path.
     */
    public static void importResource(String path) {
        DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, "importResource", path);
    }

    /**
     * Runs the copy trigger from the source to the target data source with the parameters.
     */
    public static IscResult executeWithRealDataSource(String triggerNumber, String srcDsNumber, String tarDsNumber,
                                                      Map<String, Object> params) {
        Map<String, Object> res = DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME,
                "executeWithRealDataSource", triggerNumber, srcDsNumber, tarDsNumber, params);
        if (!Boolean.TRUE.equals(res.get("success"))) {
            return IscResult.ofFail((String) res.get("message"));
        }
        return new IscResult(true, (String) res.get("message"), IDUtils.toLong(res.get("executionId")),
                (String) res.get("executionNumber"));
    }

    /**
     * Has the integration application read the structure of the table from the database the route
     * leads to, as a data source of the type, and returns the id of the metadata object it keeps.
     */
    public static Long syncMetaDataTable(String dsType, String tableName, DBRoute dbRoute) {
        Object id = DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, "syncMetaDataTable",
                dsType, tableName, dbRoute.getRouteKey());
        return IDUtils.toLong(id);
    }

    public static IscStateResult getExecutionState(String executionNumber) {
        Map<String, Object> res = DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME,
                "getExecutionState", executionNumber);
        return new IscStateResult((String) res.get("state"), (String) res.get("message"));
    }
}
