// Stand-in for the platform's trace settings: a type is traced unless epbs.trace.<type> is false.
package kd.bos.trace;

public class TraceConfig {
    public static boolean isTypeEnable(String type) {
        return !"false".equalsIgnoreCase(System.getProperty("epbs.trace." + type));
    }
}
