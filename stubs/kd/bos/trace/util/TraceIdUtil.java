// Stand-in for the platform's trace-id helper: a hexadecimal trace id as a number.
package kd.bos.trace.util;

public class TraceIdUtil {
    public static long hexToId(String hex) {
        if (hex == null || hex.isEmpty()) {
            return 0L;
        }
        return Long.parseUnsignedLong(hex.length() > 16 ? hex.substring(hex.length() - 16) : hex, 16);
    }
}
