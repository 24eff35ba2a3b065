/*
 * Resolves a service alias to an implementation for an app. findClassName reads the alias map that
 * SpiRegister produced for the app number and looks up the alias. The getInstance overloads then
 * create that class by reflection or fall back to a supplier. getSpiInstance types the result as
 * ISpiService, while getAspectInstance hands the found class to ServiceLoader instead.
 */
package kd.epm.epbs.business.spi;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.configuration.register.PropRegisterFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ReflectUtils;
import kd.epm.epbs.common.util.StringUtils;

public class SpiServiceFactory {

    public static <T, R> ISpiService<T, R> getSpiInstance(AppTypeEnum appTypeEnum, String aliasName) {
        return getInstance(appTypeEnum, aliasName);
    }

    public static <T> T getInstance(AppTypeEnum appTypeEnum, String aliasName) {
        // The default fallback throws, so a missing alias fails with the app number and the alias
        // in the message.
        return getInstance(appTypeEnum, aliasName, () -> {
            throw new KDBizException(appTypeEnum.getAppNum() + " not implement for " + aliasName);
        });
    }

    public static <T> T getInstance(AppTypeEnum appTypeEnum, String aliasName, Supplier<T> supplierDefault) {
        String className = findClassName(appTypeEnum, aliasName);
        // A null or empty class name, caused by a missing alias or an empty map, sends control to
        // the supplier.
        if (StringUtils.isNotEmpty(className)) {
            return (T) ReflectUtils.newInstance(className);
        }
        return supplierDefault.get();
    }

    public static String findClassName(AppTypeEnum appTypeEnum, String aliasName){
        Map<String, String> map = (Map<String, String>) PropRegisterFactory.createInstance(SpiRegister.class).getResult(appTypeEnum.getAppNum());
        if (MapUtils.isNotEmpty(map)) {
            String s = map.get(aliasName);
            return s;
        }
        return null;
    }

    public static <T> ServiceLoader<T> getAspectInstance(AppTypeEnum appTypeEnum, String aliasName){
        String className = findClassName(appTypeEnum, aliasName);
        if (StringUtils.isNotEmpty(className)) {
            // The found class serves as the service type whose providers ServiceLoader discovers;
            // no instance of it is created here.
            ServiceLoader<T> load = ServiceLoader.load(ReflectUtils.getClazz(className));
            if (load != null) {
                return load;
            }
        }
        throw new KDBizException(appTypeEnum.getAppNum() + " not implement for " + aliasName);
    }
}
