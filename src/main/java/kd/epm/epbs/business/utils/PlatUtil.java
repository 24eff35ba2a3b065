/*
 * Static helpers for platform plumbing. Batch query sizing reads a system property. Reflective
 * static calls are made by class name. Callbacks run inside a new or joined transaction that is
 * marked for rollback if the callback throws. A callback can also run under a distributed lock, or
 * with every throwable swallowed.
 */
package kd.epm.epbs.business.utils;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;

import org.apache.commons.lang3.reflect.MethodUtils;

public class PlatUtil {
    private static final int DB_BATCH_SIZE = 1001; // 默认值


    public static int getBatchQuerySize(){
        // With the property unset, 1001 gives 1000; set to 501 it gives 500.
        return Integer.getInteger("orm.opt.in.threshold", DB_BATCH_SIZE) - 1;
    }


    public static <T> T invokeStaticMethod(String clazzName, String methodName, Object... args){
        try {
            // Any failure, including an unknown class or method, is rethrown wrapped in a
            // RuntimeException.
            return (T) MethodUtils.invokeStaticMethod(Class.forName(clazzName), methodName, args);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts a separate transaction, independent of any transaction already open on the caller.
     */
    public static void executeWithTXNew(Consumer<TXHandle> consumer){
        try(TXHandle txHandle = TX.requiresNew()){
            try {
                consumer.accept(txHandle);
            }catch (Throwable e){
                // Marking rollback before rethrowing makes closing the handle undo the work
                // instead of committing it.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    public static void executeWithTX(Consumer<TXHandle> consumer){
        // Joins the caller's transaction if one exists; a rollback mark here affects that shared
        // transaction.
        try(TXHandle txHandle = TX.required()){
            try {
                consumer.accept(txHandle);
            }catch (Throwable e){
                txHandle.markRollback();
                throw e;
            }
        }
    }

    public static void tryDLock(String key, String desc, boolean reentrant, int lockTime, Consumer<DLock> consumer){
        try(DLock dc = reentrant ? DLock.createReentrant(key, desc) : DLock.create(key, desc);){
            // If the lock is not acquired within lockTime, the consumer is skipped without any
            // signal to the caller.
            if(dc.tryLock(lockTime)){
                try {
                    consumer.accept(dc);
                }finally {
                    dc.unlock();
                }
            }
        }
    }

    public static void executeIgoredExc(Consumer<Throwable> consumer){
        try {
            // The consumer always receives null, and anything it throws, Errors included, is
            // discarded.
            consumer.accept(null);
        }catch (Throwable e){
            // ignore
        }
    }

}
