/*
 * Resolves a service key to an IDISpiService implementation. A static table maps each of three
 * keys to a fully qualified class name. getService looks the key up and asks TypesContainer for
 * the singleton instance registered for that class name. The loader itself is a lazily created
 * singleton reached through getInstance. Any failure, including an unknown key, is logged and
 * returned as null, so callers must check the result.
 */
package kd.epm.epbs.business.di.spi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class DISpiServiceLoader {
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DISpiServiceLoader.class);

    /**
     * volatile ensures that a thread seeing a non-null value also sees a fully constructed object,
     * which the unsynchronized first check in getInstance depends on.
     */
    private volatile static DISpiServiceLoader serviceLoader;
    private DISpiServiceLoader() {
    }

    public static DISpiServiceLoader getInstance() {
        if (serviceLoader == null) {
            synchronized (DISpiServiceLoader.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one was waiting.
                if (serviceLoader == null) {
                    serviceLoader = new DISpiServiceLoader();
                }
            }
        }

        return serviceLoader;
    }

    // 服务标识 -> 实现类全名
    private static Map<String, String> serviceMap = new HashMap<String, String>();

    static {
        serviceMap.put("cm", "kd.fi.bcm.business.integration.di.service.DIBcmSpiServiceImpl");
        serviceMap.put("bgmd", "kd.epm.eb.service.epbs.DIEbSpiServiceImpl");
        serviceMap.put("emr", "kd.epm.emr.business.integration.di.service.DIEmrSpiServiceImpl");
    }

    public IDISpiService getService(String serviceName) {
        try {
            String className = serviceMap.get(serviceName);

            // The exception thrown here is caught below, so an unknown key ends as a logged error
            // and a null return instead of reaching the caller.
            if (className == null) {
				throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactoryImpl_0", "fi-bcm-mservice", new Object[0]), serviceName));
            }

            return TypesContainer.getOrRegisterSingletonInstance(className);
        } catch (Throwable e) {
            log.error("getService error", e);

            return null;
        }
    }
}
