/*
 * Routes calls to service methods of the epm cloud's emr app. Each call builds the app's
 * servicehelper factory prefix and picks the route through getAppRoute. It then hands the call to
 * DispatchServiceHelper, either inline or on the shared Epbs thread pool.
 */
package kd.epm.epbs.business.utils;

import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;

public class DispatchUtils {

    public static final String EMR_CALC_APPID = "emr_calcnode";

    public static <T> T invokeEmrService(String serviceName, String methodName, Object...args){
        // The result is cast to whatever T the caller expects, so a wrong type only fails at the
        // caller's assignment.
        return (T) invokeOnDynamicApp("epm", "emr",  serviceName, methodName, args);
    }

    public static void invokeEmrServiceAsync(String serviceName, String methodName, Object...args){
        invokeAsyncOnDynamicApp("epm", "emr",  serviceName, methodName, args);
    }


    private  static <T> T invokeOnDynamicApp(String cloudId, String appId, String serviceName, String methodName, Object...args){
        // For cloud "epm" and app "emr" this gives "kd.epm.emr.servicehelper".
        String factoryQualifiedPrefix = String.format("kd.%s.%s.servicehelper",cloudId,appId);
        String appRoute = getAppRoute(appId);
        return (T) DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appRoute,  serviceName,
                methodName, args);
    }

    public static String getAppRoute(String appId){
        // When an app with id emr_calcnode is deployed, every call goes there instead of to the
        // requested appId.
        return ServiceLookup.hasDeployedAppId(EMR_CALC_APPID) ? EMR_CALC_APPID : appId;
    }
    private static void invokeAsyncOnDynamicApp(String cloudId, String appId, String serviceName, String methodName, Object...args) {
        // 如果api 分布式 调用
        String factoryQualifiedPrefix = String.format("kd.%s.%s.servicehelper",cloudId,appId);
        String appRoute = getAppRoute(appId);
        // The call runs on a pooled thread; this method returns at once and the service's return
        // value is discarded.
        EpbsThreadPools.commonExecute(() -> DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appRoute, serviceName, methodName, args));
    }

}
