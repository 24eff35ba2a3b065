// Stand-in for the platform's logger interface.
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void debug(String msg, Throwable t);

    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    default void debug(String format, Object... args) {
        debug(format(format, args));
    }

    default void info(String format, Object... args) {
        info(format(format, args));
    }

    default void warn(String format, Object... args) {
        warn(format(format, args));
    }

    default void error(String format, Object... args) {
        error(format(format, args));
    }

    /** The message with each "{}" replaced by the next argument; arguments left over are appended. */
    static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        for (; i < args.length; i++) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(args[i]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        for (; i < args.length; i++) {
            sb.append(' ').append(args[i]);
        }
        return sb.toString();
    }
}
