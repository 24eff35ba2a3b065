/*
 * Keeps one fixed-size pool of daemon threads for module-wide background tasks, built when the
 * class loads. commonExecute captures the caller's request context and restores it on the pool
 * thread. A shutdown hook lets queued tasks finish before the JVM exits.
 */
package kd.epm.epbs.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The module's thread pools.
 */
public class EpbsThreadPools {

    private static final Log log = LogFactory.getLog(EpbsThreadPools.class);

    /**
     * At least two threads, otherwise one per processor: one processor gives 2 and eight give 8.
     */
    private static final int COMMON_POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so tasks beyond the thread
     * count wait in the queue instead of being refused.
     */
    private static final ExecutorService COMMON_POOL = new ThreadPoolExecutor(COMMON_POOL_SIZE, COMMON_POOL_SIZE,
            60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("epbs-common-"));

    static {
        ((ThreadPoolExecutor) COMMON_POOL).allowCoreThreadTimeOut(true);
        // Tasks already handed over still run when the JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ThreadPoolService.awaitQueued(COMMON_POOL)));
    }

    /**
     * Runs the task on the common pool, in the caller's request context. A failure is logged.
     */
    public static void commonExecute(Runnable runnable) {
        RequestContext ctx = RequestContext.get();
        COMMON_POOL.execute(() -> {
            RequestContext.set(ctx);
            try {
                runnable.run();
            } catch (Throwable e) {
                log.error("commonExecute error", e);
            } finally {
                // Cleared so the reused pool thread does not carry this request's context into its
                // next task.
                RequestContext.set(null);
            }
        });
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String prefix;

        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Names run epbs-common-1, epbs-common-2 and so on; as daemons these threads do not
            // hold the JVM open by themselves.
            Thread thread = new Thread(r, prefix + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
