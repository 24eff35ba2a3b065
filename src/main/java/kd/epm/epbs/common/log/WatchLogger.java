package kd.epm.epbs.common.log;

import kd.bos.logging.Log;

/**
 * The module's logger over the platform log. Info messages go out at info level only for loggers
 * created with info enabled; otherwise they go out at debug level.
 */
public class WatchLogger {

    private final Log log;

    private final boolean infoEnabled;

    /**
     * When the thread's watch started, in milliseconds.
     */
    private final ThreadLocal<Long> watchStart = new ThreadLocal<>();

    WatchLogger(Log log, boolean infoEnabled) {
        this.log = log;
        this.infoEnabled = infoEnabled;
    }

    public void info(String msg) {
        if (infoEnabled) {
            log.info(msg);
        } else {
            log.debug(msg);
        }
    }

    /**
     * Starts the thread's watch; infoEnd tells the time since.
     */
    public void startWatch() {
        watchStart.set(System.currentTimeMillis());
    }

    /**
     * Writes the message with the milliseconds since startWatch, and ends the watch.
     */
    public void infoEnd(String msg) {
        Long start = watchStart.get();
        watchStart.remove();
        info(start == null ? msg : String.format("%s cost %d ms", msg, System.currentTimeMillis() - start));
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(String msg, Throwable e) {
        log.error(msg, e);
    }

    public void error(Throwable e) {
        log.error(e);
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    /**
     * Writes the message at debug level with the milliseconds since startWatch, and ends the
     * watch.
     */
    public void debugEnd(String msg) {
        Long start = watchStart.get();
        watchStart.remove();
        log.debug(start == null ? msg : String.format("%s cost %d ms", msg, System.currentTimeMillis() - start));
    }
}
