// Stand-in for the platform's tracer: tracing is on when the system property epbs.trace is true;
// closed spans are logged then.
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Tracer {
    private static final Log log = LogFactory.getLog(Tracer.class);

    public static boolean isTracing() {
        return Boolean.getBoolean("epbs.trace");
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }

    static void end(TraceSpan span) {
        if (isTracing()) {
            log.info("trace " + span);
        }
    }
}
