// Stand-in for the platform's version information. The version reported is one above every
// platform version the module compares against (4.0.000.0, 5.0.014.0, 6.0.0, 6.0.1, 6.0.2), as
// text and as numbers, so no check is skipped by the version; no setting changes it.
package kd.bos.util;

public class VersionUtils {
    private static final String PLATFORM_VERSION = "6.0.3";

    public static String getPlatformVersion() {
        return PLATFORM_VERSION;
    }
}
