// Stand-in for the platform's service lookup: the deployed applications are those named in the
// system property epbs.deployed.apps (a comma list), none by default.
package kd.bos.service.lookup;

public class ServiceLookup {
    public static boolean hasDeployedAppId(String appId) {
        String apps = System.getProperty("epbs.deployed.apps", "");
        for (String app : apps.split(",")) {
            if (!app.trim().isEmpty() && app.trim().equals(appId)) {
                return true;
            }
        }
        return false;
    }
}
