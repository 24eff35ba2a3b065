// Stand-in for the platform's in-memory span timer: logs the time taken when closed and tracing.
package kd.bos.trace.tracer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.Tracer;

public class MemSpanTrace implements AutoCloseable {
    private static final Log log = LogFactory.getLog(MemSpanTrace.class);
    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();

    private MemSpanTrace(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public static MemSpanTrace create(String type, String name) {
        return new MemSpanTrace(type, name);
    }

    @Override
    public void close() {
        if (Tracer.isTracing()) {
            log.info(String.format("span %s/%s %dms", type, name, System.currentTimeMillis() - start));
        }
    }
}
