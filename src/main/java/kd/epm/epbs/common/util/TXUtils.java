package kd.epm.epbs.common.util;

import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Runs work in a transaction. The work's exception rolls the transaction back and is thrown on.
 */
public class TXUtils {

    /**
     * Joins the current transaction, or starts one when there is none.
     */
    public static void required(Consumer<TXHandle> work) {
        run(TX.required(), work);
    }

    /**
     * Always starts a transaction of its own.
     */
    public static void requiresNew(Consumer<TXHandle> work) {
        run(TX.requiresNew(), work);
    }

    public static void requiresNew(String tag, Consumer<TXHandle> work) {
        run(TX.requiresNew(tag), work);
    }

    private static void run(TXHandle handle, Consumer<TXHandle> work) {
        try (TXHandle tx = handle) {
            try {
                work.accept(tx);
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Runs the work in a transaction of its own and returns its result.
     */
    public static <T> T requiresNewFunc(Function<TXHandle, T> work) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                return work.apply(tx);
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
