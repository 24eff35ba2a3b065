package kd.epm.epbs.business.mservice;

import java.lang.reflect.Proxy;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Calls the common micro-service that each application of the suite offers to this module.
 */
public class AppBizServiceHelper {

    private static final String CLOUD_ID = "epm";

    /**
     * The application's EpbsBizCommonMsService: each method call is made on the application's
     * micro-service.
     */
    public static EpbsBizCommonMsService proxy(AppTypeEnum appType) {
        return (EpbsBizCommonMsService) Proxy.newProxyInstance(EpbsBizCommonMsService.class.getClassLoader(),
                new Class<?>[]{EpbsBizCommonMsService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(appType, args);
                    }
                    return DispatchServiceHelper.invokeBizService(CLOUD_ID, appType.getAppNum(),
                            EpbsBizCommonMsService.BizCommonMsService, method.getName(), args == null ? new Object[0] : args);
                });
    }

    /**
     * Runs the operation of the context on the application's EpbsBizCommonMsService.
     */
    public static <T> EpbsContext<T> invokeBizService(AppTypeEnum appType, EpbsContext context) {
        return DispatchServiceHelper.invokeBizService(CLOUD_ID, appType.getAppNum(),
                EpbsBizCommonMsService.class.getSimpleName(), EpbsBizCommonMsService.BizCommonMethod, context);
    }

    /**
     * The application's service of the given interface: each method call is made on the
     * application's micro-service named by the interface's simple name.
     */
    public static <T> T proxy(AppTypeEnum appType, Class<T> serviceClass) {
        return serviceClass.cast(Proxy.newProxyInstance(serviceClass.getClassLoader(),
                new Class<?>[]{serviceClass}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(appType, args);
                    }
                    return DispatchServiceHelper.invokeBizService(CLOUD_ID, appType.getAppNum(),
                            serviceClass.getSimpleName(), method.getName(), args == null ? new Object[0] : args);
                }));
    }

    /**
     * Calls the method of the application's service through the service factory at the given
     * class path; the map's values, in its order, are the arguments.
     */
    public static <T> T invokeBizServiceByGivenClassPath(String cloudId, String appId, String factoryClassPath,
                                                         String serviceName, String methodName, Map<String, Object> params) {
        return DispatchServiceHelper.invokeService(factoryClassPath, appId, serviceName, methodName,
                params == null ? new Object[0] : params.values().toArray());
    }
}
