// Stand-in for the platform's tenant information: the tenant's id.
package kd.bos.tenant;

import java.io.Serializable;

public class TenantInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
