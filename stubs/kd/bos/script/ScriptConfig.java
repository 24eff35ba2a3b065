// Stand-in for the platform's script settings: time limits in milliseconds, from system properties.
package kd.bos.script;

public class ScriptConfig {
    public static long getTimeOut() {
        return Long.getLong("script.timeout", 600_000L);
    }

    public static long getDebugTimeOut() {
        return Long.getLong("script.debugtimeout", 1_800_000L);
    }
}
