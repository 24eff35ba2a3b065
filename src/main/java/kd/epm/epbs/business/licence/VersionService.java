package kd.epm.epbs.business.licence;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.util.VersionUtils;

/**
 * The platform's version, as the platform gives it and as a plain dotted number.
 */
public class VersionService {

    private static final Pattern DOTTED_NUMBER = Pattern.compile("\\d+(\\.\\d+)*");

    private static final Comparator<String> VERSION_COMPARATOR = VersionService::compareVersion;

    public static String getPlatFormVersion() {
        return VersionUtils.getPlatformVersion();
    }

    /**
     * The first dotted number in the platform's version, such as "6.0.2" for "V6.0.2-SNAPSHOT";
     * null when there is none.
     */
    public static String getPlatFormCorrectVersion() {
        String version = getPlatFormVersion();
        if (version == null) {
            return null;
        }
        Matcher matcher = DOTTED_NUMBER.matcher(version);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0: "6.0.10" is
     * above "6.0.2", and "6.0" equals "6.0.0".
     */
    public static Comparator<String> getVersionComparetor() {
        return VERSION_COMPARATOR;
    }

    private static int compareVersion(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            long p1 = i < parts1.length ? Long.parseLong(parts1[i].trim()) : 0L;
            long p2 = i < parts2.length ? Long.parseLong(parts2[i].trim()) : 0L;
            if (p1 != p2) {
                return Long.compare(p1, p2);
            }
        }
        return 0;
    }
}
