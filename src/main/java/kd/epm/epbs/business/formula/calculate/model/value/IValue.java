/*
 * Wraps a calculation result and classifies it by the runtime type of ofValue, keeping a value
 * flagged as not existing apart from a plain null.
 */
package kd.epm.epbs.business.formula.calculate.model.value;

import java.util.Date;

public interface IValue {

    Object ofValue();

    default boolean isNumber() {
        return ofValue() instanceof Number;
    }

    default boolean isDate() {
        return ofValue() instanceof Date;
    }

    default boolean isString() {
        return ofValue() instanceof String;
    }

    default boolean isBoolean() {
        return ofValue() instanceof Boolean;
    }

    /**
     * A NotExistValue holding null answers false here, so callers can tell a missing value from an
     * empty one.
     */
    default boolean isNull() {
        return ofValue() == null && !isNotExist();
    }

    default boolean isNotExist() {
        return false;
    }

    default boolean isExcepton() {
        return ofValue() instanceof Exception;
    }
}
