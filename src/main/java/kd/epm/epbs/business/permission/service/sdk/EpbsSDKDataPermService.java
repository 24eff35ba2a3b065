/*
 * Implements the data-role SDK interface by forwarding every call to DataPermRoleHelper. User and
 * user-group assignment share one helper method, told apart by ModelUserTypeEnum. deleteRole turns
 * the role number into an ID through execute, deletes the role, writes an operation log, and
 * returns result 200.
 */
package kd.epm.epbs.business.permission.service.sdk;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.epm.epbs.business.permission.data.DataPermRoleHelper;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.sdk.epm.epbs.dataperm.bean.DataRole;
import kd.sdk.epm.epbs.dataperm.service.IDataRoleService;
import kd.sdk.epm.service.EpmResult;

/**
 * @Description 数据权限提供的API
 */
public class EpbsSDKDataPermService implements IDataRoleService {

    @Override
    public EpmResult createDataRole(DataRole role) {
        return DataPermRoleHelper.addOrUpdateRole(role, false);
    }


    @Override
    public EpmResult clearRoleAssignUser(String roleNumber) {
        return DataPermRoleHelper.clearRoleAssignUser(roleNumber);
    }

    @Override
    public EpmResult assignUserToRole(Map<String, Collection<Long>> assignUser, Map<String, Collection<Long>> unAssignUser) {
        // In both maps the keys are strings and the values are collections of user IDs.
        return DataPermRoleHelper.assignUserOrUserGpToRole(assignUser, unAssignUser, ModelUserTypeEnum.USER);
    }

    @Override
    public EpmResult assignUserGpToRole(Map<String, Collection<Long>> assignUserGp, Map<String, Collection<Long>> unAssignUserGp) {
        return DataPermRoleHelper.assignUserOrUserGpToRole(assignUserGp, unAssignUserGp, ModelUserTypeEnum.USERGROUP);
    }

    @Override
    public EpmResult deleteRole(String roleNumber) {
        // execute supplies the role ID for roleNumber to the lambda, and the log is written only
        // after the delete call returns.
        return DataPermRoleHelper.execute(roleNumber, roleId -> {
            DataPermRoleHelper.delete(Collections.singleton(roleId));
            OperationLogUtil.writeLog("epbs_dataperm_role", OperationTypeEnum.DELETE, new MultiLangEnumBridge(
                            "角色编码“%s”，删除成功。", "EpbsSDKDataPermService_1", "epm-epbs-business", roleNumber
                    )
            );
            return new EpmResult(200);
        });
    }
}
