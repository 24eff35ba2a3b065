// Stand-in for the platform's audit log: logs the type, action, argument and time taken on close.
package kd.bos.audit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Audit {
    private static final Log log = LogFactory.getLog(Audit.class);

    public static Auditable audit(String type, String action, Object arg) {
        long start = System.currentTimeMillis();
        return () -> log.info(String.format("audit %s.%s cost %dms: %s", type, action,
                System.currentTimeMillis() - start, arg));
    }
}
