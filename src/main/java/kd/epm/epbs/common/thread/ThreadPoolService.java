/*
 * Lazily creates and caches one fixed-size daemon pool per EpbsThreadPoolDefEnum value, reached
 * through getInstance. Each task runs in the request context of the thread that submitted it and
 * clears that context afterwards. execute logs failures and returns at once, while
 * batchExecute4Await blocks on the futures and rethrows the first failure. Each pool registers a
 * shutdown hook that lets queued tasks finish for up to a minute.
 */
package kd.epm.epbs.common.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;

/**
 * The module's named thread pools, one per pool definition. Tasks run in the submitting caller's
 * request context.
 */
public class ThreadPoolService {

    private static final Log log = LogFactory.getLog(ThreadPoolService.class);

    private static final Map<EpbsThreadPoolDefEnum, ThreadPoolService> POOLS = new ConcurrentHashMap<>();

    private static final int POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    private final ExecutorService executor;

    private ThreadPoolService(EpbsThreadPoolDefEnum def) {
        // Thread names follow the definition, e.g. EPBS_TRACE_LOG_POOLS gives
        // epbs-epbs_trace_log_pools-1.
        String prefix = "epbs-" + def.name().toLowerCase() + "-";
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread thread = new Thread(r, prefix + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
        // Tasks already handed over still run when the JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> awaitQueued(pool)));
    }

    /**
     * Shared with EpbsThreadPools: shutdown refuses new tasks but still runs queued ones, and the
     * wait is capped at 60 seconds so JVM exit is not held indefinitely.
     */
    static void awaitQueued(ExecutorService pool) {
        pool.shutdown();
        try {
            pool.awaitTermination(60L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    public static ThreadPoolService getInstance(EpbsThreadPoolDefEnum def) {
        // computeIfAbsent on the concurrent map builds at most one pool per definition, even when
        // threads race.
        return POOLS.computeIfAbsent(def, ThreadPoolService::new);
    }

    /**
     * Runs the task on the pool; a failure is logged.
     */
    public void execute(Runnable task) {
        executor.execute(wrap(task));
    }

    /**
     * Runs the tasks on the pool and waits for all of them; the first failure is thrown after all
     * have ended.
     */
    public void batchExecute4Await(List<Runnable> tasks) {
        RequestContext ctx = RequestContext.get();
        List<Future<?>> futures = new ArrayList<>(tasks.size());
        for (Runnable task : tasks) {
            futures.add(executor.submit(() -> {
                RequestContext.set(ctx);
                try {
                    task.run();
                } finally {
                    RequestContext.set(null);
                }
            }));
        }
        // Keeps the first failure in submission order, not in time order, and goes on to the
        // remaining futures before throwing.
        Throwable failure = null;
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failure = failure == null ? e : failure;
            } catch (ExecutionException e) {
                // ExecutionException wraps what the task threw; its cause is kept so the caller
                // sees the task's own exception.
                failure = failure == null ? e.getCause() : failure;
            }
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure != null) {
            // Checked exceptions and errors, an interruption included, become a KDBizException
            // carrying only the message.
            throw new KDBizException(failure.getMessage());
        }
    }

    private static Runnable wrap(Runnable task) {
        // Runs on the submitting thread when execute calls it, so this is the submitter's context.
        RequestContext ctx = RequestContext.get();
        return () -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } catch (Throwable e) {
                log.error("thread pool task failed", e);
            } finally {
                RequestContext.set(null);
            }
        };
    }
}
