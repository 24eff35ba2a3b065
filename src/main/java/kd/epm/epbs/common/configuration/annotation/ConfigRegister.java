/*
 * IPropRegister.getProp reads this at runtime and throws when a register class lacks it. The
 * value's key picks the property passed to register.
 */
package kd.epm.epbs.common.configuration.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;

/**
 * Names the configuration property a register is built from.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigRegister {

    AppConfigPropEnum value();
}
