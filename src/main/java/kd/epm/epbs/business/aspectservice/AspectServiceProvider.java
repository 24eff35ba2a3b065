/*
 * Resolves which aspect service interface applies to an operation for a given model, and wraps
 * that class in an IAspectSrvProvider. The model's source app number, read through
 * ModelCacheHelper, picks an AopServiceEnum constant. A method reference on that constant then
 * picks the interface name, which is loaded by reflection. A miss at any step yields null, and the
 * executors treat a null provider as having no hooks.
 */
package kd.epm.epbs.business.aspectservice;

import java.util.function.Function;

import kd.bos.util.StringUtils;
import kd.epm.epbs.business.aspectservice.aspectapi.IAspectService;
import kd.epm.epbs.business.aspectservice.aspectapi.IAspectSrvProvider;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class AspectServiceProvider {
    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, AspectServiceProvider.class);

    public static IAspectSrvProvider getRdSaveServiceProvider(long modelId){
        return getAspectService(modelId, AopServiceEnum::aop_rdSave);
    }

    public static IAspectSrvProvider getRdSaveExtServiceProvider(long modelId){
        return getAspectService(modelId, AopServiceEnum::aop_rdSaveExt);
    }

    public static IAspectSrvProvider getOlapSaveServiceProvider(long modelId){
        return getAspectService(modelId, AopServiceEnum::aop_olapSave);
    }

    /**
     * 获取规则执行服务提供者
     */
    public static IAspectSrvProvider getRuleServiceProvider(long modelId) {
        return getAspectService(modelId, AopServiceEnum::aop_rule);
    }

    /**
     * Returns null when the app number matches no constant, the name is empty, or the class cannot
     * be loaded; the returned lambda captures the resolved class, so getService gives the same
     * class on every call.
     */
    private static IAspectSrvProvider getAspectService(long modelId, Function<AopServiceEnum, String> srvProvider) {
        AopServiceEnum aopServiceEnum = AopServiceEnum.getEnum(ModelCacheHelper.get(modelId).getModel().getSrcAppNum());
        if(aopServiceEnum == null){
            return null;
        }
        String className = srvProvider.apply(aopServiceEnum);
        if (StringUtils.isNotEmpty(className)) {
            Class<? extends IAspectService> clazz = getClass(className);
            if(clazz==null){
                return null;
            }
            return () -> clazz;
        }
        return null;
    }

    private static Class<? extends IAspectService> getClass(String className) {
        if(StringUtils.isEmpty(className)) {
            return null;
        }
        try {
            return (Class<? extends IAspectService>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is logged and turned into null instead of an exception, so the
            // operation still runs, just without hooks.
            logger.error("className:" + className + " not found");
            return null;
        }
    }
}
