package kd.epm.epbs.common.util;

import java.util.function.Supplier;

import kd.bos.exception.KDBizException;

/**
 * Business preconditions: a failed check throws KDBizException with the supplied message.
 */
public class BizRequire {

    public static void isTrue(boolean expression, Supplier<String> message) {
        if (!expression) {
            throw new KDBizException(message.get());
        }
    }

    public static void isFalse(boolean expression, Supplier<String> message) {
        isTrue(!expression, message);
    }
}
