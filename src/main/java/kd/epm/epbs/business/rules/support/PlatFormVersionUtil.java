package kd.epm.epbs.business.rules.support;

import kd.epm.epbs.business.licence.VersionService;

/**
 * Version of the platform the rules run on, as its dotted number ("" when unknown).
 */
public class PlatFormVersionUtil {

    public static String getVersionInfos() {
        String version = VersionService.getPlatFormCorrectVersion();
        return version == null ? "" : version;
    }
}
