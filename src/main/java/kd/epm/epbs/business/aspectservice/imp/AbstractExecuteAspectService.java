/*
 * Template for running an operation wrapped by pluggable hooks. The provider's interface class is
 * handed to ServiceLoader, and every implementation it finds gets beforeService. The subclass's
 * doExecuteService then runs, and afterwards every implementation gets afterService with the
 * result. The watch logger is restarted before each step, so debug output times each hook and the
 * core call separately. With a null provider, or a provider whose class is null, both hook passes
 * are skipped but the operation still runs.
 */
package kd.epm.epbs.business.aspectservice.imp;

import java.util.ServiceLoader;

import kd.epm.epbs.business.aspectservice.aspectapi.IAspectService;
import kd.epm.epbs.business.aspectservice.aspectapi.IAspectSrvProvider;
import kd.epm.epbs.business.aspectservice.executeapi.IExecuteAspectService;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public abstract class AbstractExecuteAspectService<R, P> implements IExecuteAspectService<R, P> {

    /**
     * Built from the runtime class, so log lines name the concrete executor.
     */
    protected WatchLogger logger = EpbsLogFactory.getWatchLogInstance(getClass());
    protected static final String EXECUTE_SERVICE_PREFIX = "execute-aspect-service:";

    @Override
    public R executeWithAspectService(P parameter, IAspectSrvProvider serviceProvider) {

        ServiceLoader<? extends IAspectService> serviceLoader = getAspectService(serviceProvider);

        boolean debugEnabled = logger.isDebugEnabled();
        if (debugEnabled) {
            logger.debug(EXECUTE_SERVICE_PREFIX +
                    (serviceLoader == null ? " not found" : "found") +
                    (serviceProvider == null || serviceProvider.getService() == null ? "null" : serviceProvider.getService().getName()) +
                    " aspect services.");
        }

        if (serviceLoader != null) {
            // Hooks run in ServiceLoader's discovery order; an exception from any hook ends the
            // call before the operation executes.
            for (IAspectService aspectService : serviceLoader) {
                logger.startWatch();
                aspectService.beforeService(parameter);
                if (debugEnabled) {
                    logger.debugEnd(EXECUTE_SERVICE_PREFIX + aspectService.getClass().getName() + " beforeService");
                }
            }
        }

        logger.startWatch();

        R result = doExecuteService(parameter);

        if (debugEnabled) {
            logger.debugEnd(EXECUTE_SERVICE_PREFIX + "doExecuteService");
        }

        if (serviceLoader != null) {
            // A second pass over the same loader reuses the instances it cached in the first pass,
            // so each hook gets its before call and its after call on the same object.
            for (IAspectService aspectService : serviceLoader) {
                logger.startWatch();
                aspectService.afterService(parameter, result);

                if (debugEnabled) {
                    logger.debugEnd(EXECUTE_SERVICE_PREFIX + aspectService.getClass().getName() + " afterService");
                }
            }
        }

        return result;
    }

    private ServiceLoader<? extends IAspectService> getAspectService(IAspectSrvProvider serviceProvider) {

        if (serviceProvider != null && serviceProvider.getService() != null) {
            //获取服务的实现类 classes,这些类都是实现了服务的类
            return ServiceLoader.load(serviceProvider.getService());
        }
        return null;
    }

    protected abstract R doExecuteService(P parameter);
}
