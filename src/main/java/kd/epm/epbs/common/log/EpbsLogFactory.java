package kd.epm.epbs.common.log;

import kd.bos.logging.LogFactory;

public class EpbsLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return getWatchLogInstance(false, clazz);
    }

    /**
     * @param infoEnabled whether info messages are written at info level rather than debug level
     */
    public static WatchLogger getWatchLogInstance(boolean infoEnabled, Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz), infoEnabled);
    }
}
