package kd.epm.epbs.business.formula.calculate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the formula a calculate handle computes, e.g. @CalculateHandle(value = "V").
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CalculateHandle {
    String value();
}
