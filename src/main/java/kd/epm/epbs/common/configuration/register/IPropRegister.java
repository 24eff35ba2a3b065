package kd.epm.epbs.common.configuration.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.configuration.annotation.ConfigRegister;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;

/**
 * Builds a result from an application's configuration property, once per application. The
 * property is the one named by the subclass's {@link ConfigRegister}.
 *
 * @param <R> type of the result
 */
public abstract class IPropRegister<R> {

    private final Map<String, R> results = new ConcurrentHashMap<>(16);

    /**
     * Builds the result for one application from the property's value (params, null when not
     * set).
     */
    protected abstract R register(String appnum, IAppConfigProp prop, String params);

    public R getResult(String appnum) {
        return results.computeIfAbsent(appnum, k -> {
            IAppConfigProp prop = getProp();
            return register(k, prop, ConfigurationContext.INSTANCE.loadProp(k, prop));
        });
    }

    private IAppConfigProp getProp() {
        ConfigRegister configRegister = getClass().getAnnotation(ConfigRegister.class);
        if (configRegister == null) {
            throw new KDBizException(getClass().getName() + " has no ConfigRegister.");
        }
        return configRegister.value();
    }
}
