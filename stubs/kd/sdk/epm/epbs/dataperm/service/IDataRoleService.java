// Stand-in for the SDK's data-role service interface, which this module implements and other
// applications call (registered as epbs.IDataRoleService in services.properties).
package kd.sdk.epm.epbs.dataperm.service;

import java.util.Collection;
import java.util.Map;

import kd.sdk.epm.epbs.dataperm.bean.DataRole;
import kd.sdk.epm.service.EpmResult;

public interface IDataRoleService {
    EpmResult createDataRole(DataRole role);

    EpmResult clearRoleAssignUser(String roleNumber);

    EpmResult assignUserToRole(Map<String, Collection<Long>> assignUser, Map<String, Collection<Long>> unAssignUser);

    EpmResult assignUserGpToRole(Map<String, Collection<Long>> assignUserGp, Map<String, Collection<Long>> unAssignUserGp);

    EpmResult deleteRole(String roleNumber);
}
