/*
 * Covers the function-permission helper on the platform's role tables. Role items are rewritten to
 * match a registered set, roles are assigned to user groups and removed again, and the model-admin
 * role is brought in line with the items registered for EPBS. Rows are seeded with raw SQL into
 * t_perm_rolepermdetial and read back through the perm_rolepermdetial entity, joined as
 * "formId&itemId" so one string can be compared.
 */
package kd.epm.epbs.business.permission.funcPerm;

import static kd.epm.epbs.business.permission.PermFixture.sql;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.EpbsBizCommonMsServiceImpl;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class EpbsFuncPermHelperTest {

    @Test
    public void roleKeepsExactlyTheRegisteredItemsAndGroupsGetTheRole() {
        // The role starts with items 'old' and 'kept' on form1, and only 'kept' is registered
        // below.
        sql("insert into t_perm_rolepermdetial(fid, froleid, fbizappid, fentitytypeid, fpermitemid) values (782001, 'R_T4', 'epbs', 'form1', 'old'), (782002, 'R_T4', 'epbs', 'form1', 'kept')");
        Map<String, PermItemBean> items = new HashMap<>();
        // Map keys use the same "formId&itemId" form that the assertion builds from the stored
        // rows.
        items.put("form1&kept", new PermItemBean("form1", "kept"));
        items.put("form2&new", new PermItemBean("form2", "new"));
        // The assertions expect the role's items to become exactly the map's values: unregistered
        // ones removed and missing ones added.
        EpbsFuncPermHelper.upgradeModelRolePermItem(AppTypeEnum.EPBS, "R_T4", items);
        // The rows are sorted by entity type and then item, so the expected string is in that
        // order; 'old' is gone and 'new' is present.
        assertEquals("form1&kept,form2&new", QueryServiceHelper.query("perm_rolepermdetial", "entitytype,permitem",
                new QFilter("role", "=", "R_T4").toArray(), "entitytype,permitem").stream()
                .map(dy -> dy.getString("entitytype") + "&" + dy.getString("permitem")).collect(Collectors.joining(",")));

        // The assertion expects this single EPBS call to leave two role rows for group 782011.
        EpbsFuncPermHelper.roleAssignUserGroupWithEpbs(782010L, Collections.emptySet(), Collections.singleton(782011L));
        assertEquals(2, QueryServiceHelper.query("perm_usrgrprole", "id", new QFilter("usrgrpid", "=", 782011L).toArray()).size());
        EpbsFuncPermHelper.removeAllPermOfModel(Collections.singleton(782010L));
        // Removing every permission of model 782010 deletes one of those two rows and leaves the
        // other.
        assertEquals(1, QueryServiceHelper.query("perm_usrgrprole", "dimtype", new QFilter("usrgrpid", "=", 782011L).toArray()).size());
    }

    @Test
    public void aGroupHoldingOneRoleAlsoGetsASecondRole() {
        // The second call with a different role is expected to add a row, not replace the first,
        // so the group ends with two rows.
        EpbsFuncPermHelper.roleAssignUserGroup(782020L, Collections.emptySet(), Collections.singleton(782021L), "R_A", "bos_org");
        EpbsFuncPermHelper.roleAssignUserGroup(782020L, Collections.emptySet(), Collections.singleton(782021L), "R_B", "bos_org");
        assertEquals(2, QueryServiceHelper.query("perm_usrgrprole", "id", new QFilter("usrgrpid", "=", 782021L).toArray()).size());
    }

    @Test
    public void modelAdminKeepsTheItemsRegisteredForEpbs() {
        // The role gets one item on epbs_model_manager that is registered for EPBS and one,
        // 'gone', that is not.
        sql("insert into t_perm_rolepermdetial(fid, froleid, fbizappid, fentitytypeid, fpermitemid) values "
                + "(782101, '3VK4H5=JCWAD', 'epbs', 'epbs_model_manager', '47150e89000000ac'), (782102, '3VK4H5=JCWAD', 'epbs', 'epbs_model_manager', 'gone')");
        // The expected list shows the upgrade both drops 'gone' and adds the same item to three
        // more forms.
        EpbsFuncPermHelper.upgradeModelRolePermItemWithEPBS();
        String kept = QueryServiceHelper.query("perm_rolepermdetial", "entitytype,permitem",
                new QFilter("role", "=", "3VK4H5=JCWAD").toArray(), "entitytype").stream()
                .map(dy -> dy.getString("entitytype") + "&" + dy.getString("permitem")).collect(Collectors.joining(","));
        assertEquals("epbs_dataperm_rolelist&47150e89000000ac,epbs_model_manager&47150e89000000ac,"
                + "epbs_param_setlist&47150e89000000ac,epbs_usergroup_user&47150e89000000ac", kept);
        // the app's service reads the same items
        assertEquals(EpbsFuncPermHelper.getPermItems(AppTypeEnum.EPBS).keySet(), new EpbsBizCommonMsServiceImpl()
                .queryPermItems(new EpbsAppContext<>(AppTypeEnum.EPBS, null)).getData().values().stream()
                .flatMap(items -> items.values().stream()).map(i -> i.getTarFormId() + "&" + i.getPermItemId()).collect(Collectors.toSet()));
    }
}
