// Stand-in for the platform's answer to "which applications does this user administer".
package kd.bos.permission.api;

import java.util.List;

public class AdminAppResult {
    private final List<String> appIds;

    public AdminAppResult(List<String> appIds) {
        this.appIds = appIds;
    }

    public List<String> getAppIds() {
        return appIds;
    }
}
