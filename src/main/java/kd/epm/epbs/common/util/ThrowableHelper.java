package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Texts of exceptions.
 */
public class ThrowableHelper {

    /**
     * The full stack trace, causes included.
     */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The deepest cause's class and message followed by its first maxLines stack lines.
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable e, int maxLines) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder sb = new StringBuilder(cause.getClass().getName());
        if (cause.getMessage() != null) {
            sb.append(": ").append(cause.getMessage());
        }
        StackTraceElement[] stack = cause.getStackTrace();
        for (int i = 0; i < stack.length && i < maxLines; i++) {
            sb.append(System.lineSeparator()).append("\tat ").append(stack[i]);
        }
        return sb.toString();
    }
}
