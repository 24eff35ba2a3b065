// Stand-in for the platform's log factory: writes to standard error at or above the level named by
// the system property epbs.log (DEBUG, INFO, WARN, ERROR; default WARN).
package kd.bos.logging;

import java.time.LocalTime;

public class LogFactory {
    private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR"};

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StdErrLog(name);
    }

    static int threshold() {
        String level = System.getProperty("epbs.log", "WARN").toUpperCase();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(level)) {
                return i;
            }
        }
        return 2;
    }

    static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name.substring(name.lastIndexOf('.') + 1);
        }

        private void write(int level, String msg, Throwable t) {
            if (level < threshold()) {
                return;
            }
            System.err.println(LocalTime.now() + " " + LEVELS[level] + " [" + name + "] " + (msg == null ? "" : msg));
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        public void debug(String msg) { write(0, msg, null); }
        public void debug(String msg, Throwable t) { write(0, msg, t); }
        public void info(String msg) { write(1, msg, null); }
        public void info(String msg, Throwable t) { write(1, msg, t); }
        public void warn(String msg) { write(2, msg, null); }
        public void warn(String msg, Throwable t) { write(2, msg, t); }
        public void warn(Throwable t) { write(2, String.valueOf(t), t); }
        public void error(String msg) { write(3, msg, null); }
        public void error(String msg, Throwable t) { write(3, msg, t); }
        public void error(Throwable t) { write(3, String.valueOf(t), t); }
        public boolean isDebugEnabled() { return threshold() <= 0; }
        public boolean isInfoEnabled() { return threshold() <= 1; }
    }
}
