// Stand-in for the platform's licence service. No licence server is here, so every check is
// refused; nothing turns that off.
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String PRODUCT_VERSION = "2.0";

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, Long userId) {
        return refuse(String.format("appId=%s, bizObjId=%s, userId=%s", appId, bizObjId, userId));
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return refuse("group=" + groupNumber);
    }

    public static LicenseCheckResult checkLicenseModules(String appId) {
        return refuse("appId=" + appId);
    }

    public static String getProductVersion() {
        // A fixed value in this stub; the platform reports the installed product's version.
        return PRODUCT_VERSION;
    }

    public static boolean isKitMode() {
        // Always false here.
        return false;
    }

    private static LicenseCheckResult refuse(String target) {
        String msg = ResManager.loadKDString("没有许可：%s", "LicenseServiceHelper_0", "bos-license", target);
        LicenseCheckResult result = new LicenseCheckResult(false, msg);
        result.setCancelFormShowParameter(msg);
        return result;
    }
}
