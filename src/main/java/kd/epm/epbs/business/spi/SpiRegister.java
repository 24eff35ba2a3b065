/*
 * Builds, for each app configuration entry, a map from service alias to implementing class name by
 * scanning Java packages. register splits the configured value on ';' into package names.
 * getServiceMap loads every class found in those packages and keeps the ones annotated with
 * SdkSpiApi but not SDKIgnore, keyed by the annotation's name. SpiServiceFactory later reads this
 * map by app number.
 */
package kd.epm.epbs.business.spi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.annotation.SDKIgnore;
import kd.epm.epbs.common.configuration.annotation.ConfigRegister;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.register.IPropRegister;
import kd.epm.epbs.common.util.ClassSearchUtil;
import kd.epm.epbs.common.util.ReflectUtils;

@ConfigRegister(AppConfigPropEnum.SPI_API_PATH)
public class SpiRegister extends IPropRegister<Map<String, String>> {

    private final static Log log = LogFactory.getLog(SpiRegister.class);

    @Override
    protected Map<String, String> register(String appnum, IAppConfigProp prop, String params) {
        Map<String, String> serviceMap = getServiceMap(
                StringUtils.isNotEmpty(params) ? params.split(";") : null);
        return serviceMap;
    }

    public static Map<String,String> getServiceMap(String ... packageNames) {
        Map<String, String> serviceMap = new HashMap<>(16);
        if (packageNames == null || packageNames.length == 0) {
            return serviceMap;
        }
        try {
            for (String packageName : packageNames) {
                List<String> clazzNames = ClassSearchUtil.getClazzName(packageName, true);
                for (String clazzName : clazzNames) {
                    try {
                        Class<?> clazz = ReflectUtils.getClazz(clazzName);
                        if (clazz.isAnnotationPresent(SdkSpiApi.class) && !clazz.isAnnotationPresent(SDKIgnore.class)) {
                            String alias = clazz.getAnnotation(SdkSpiApi.class).name();
                            if (StringUtils.isEmpty(alias)) {
                                throw new KDBizException("SdkSpiApi.name() is required.");
                            }
                            // A duplicate alias overwrites the earlier entry, so the class scanned
                            // last wins.
                            serviceMap.put(alias, clazz.getName());
                        }
                    }catch (Throwable e){
                        log.error(e);
                    }
                }
            }
        }catch (Throwable t){
            // Failures outside the per-class block, such as in the package search itself, are
            // logged and rethrown, which ends the whole scan.
            log.error("getServiceMapError",t);
            throw t;
        }
        return serviceMap;
    }
}
