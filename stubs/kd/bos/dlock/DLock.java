// Stand-in for the platform's distributed lock: in-process locks by key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, Thread> OWNERS = new ConcurrentHashMap<>();
    private final String key;
    private final boolean reentrant;
    private int held;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key, String desc) {
        return new DLock(key, true);
    }

    public DLock fastMode() {
        return this;
    }

    private Semaphore semaphore() {
        return LOCKS.computeIfAbsent(key, k -> new Semaphore(1));
    }

    public void lock() {
        if (reentrantHeld()) {
            return;
        }
        semaphore().acquireUninterruptibly();
        taken();
    }

    public boolean tryLock() {
        return tryLock(0L);
    }

    public boolean tryLock(long waitMillis) {
        if (reentrantHeld()) {
            return true;
        }
        try {
            if (semaphore().tryAcquire(waitMillis, TimeUnit.MILLISECONDS)) {
                taken();
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private boolean reentrantHeld() {
        if (reentrant && OWNERS.get(key) == Thread.currentThread()) {
            held++;
            return true;
        }
        return false;
    }

    private void taken() {
        held++;
        OWNERS.put(key, Thread.currentThread());
    }

    public void unlock() {
        if (held <= 0) {
            return;
        }
        held--;
        if (held == 0) {
            OWNERS.remove(key);
            semaphore().release();
        }
    }

    @Override
    public void close() {
        while (held > 0) {
            unlock();
        }
    }
}
