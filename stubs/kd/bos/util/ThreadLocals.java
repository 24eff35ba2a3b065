// Stand-in for the platform's thread-local factory: a plain ThreadLocal with an initial value.
package kd.bos.util;

import java.util.function.Supplier;

public class ThreadLocals {
    public static <T> ThreadLocal<T> create(Supplier<? extends T> supplier) {
        return ThreadLocal.withInitial(supplier);
    }
}
