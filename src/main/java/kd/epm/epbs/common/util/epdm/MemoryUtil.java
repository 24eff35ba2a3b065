package kd.epm.epbs.common.util.epdm;

/**
 * The JVM's free memory, for deciding whether rows may stay in memory.
 */
public class MemoryUtil {

    private static final MemoryUtil INSTANCE = new MemoryUtil();

    private MemoryUtil() {
    }

    public static MemoryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The memory the JVM may still take: the unused part of the heap plus what it may grow by.
     */
    public long freeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
    }

    /**
     * Whether at least the given number of bytes is free.
     */
    public boolean assignableByFreeMemory(long bytes) {
        return freeMemory() >= bytes;
    }
}
