/*
 * Drives the data-role service by name through DispatchServiceHelper and checks the EpmResult
 * codes and messages it returns, along with the role-user rows it leaves behind. The second test
 * writes a dimension grant through DataPermSaveService, then deletes it with a second instance,
 * and checks each step through DimPermService. ThreadCache is cleared before each test and between
 * the two services, so the second one reads stored state.
 */
package kd.epm.epbs.business.permission.service.sdk;

import static kd.epm.epbs.business.permission.PermFixture.model;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.DataPermRoleHelper;
import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.business.permission.data.service.DimPermService;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.sdk.epm.epbs.dataperm.bean.DataRole;
import kd.sdk.epm.service.EpmResult;

public class DataRoleSdkTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    /**
     * The arguments go through as an array, so each service method receives them in the order
     * given here.
     */
    private static EpmResult call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("epm", "epbs", "IDataRoleService", method, args);
    }

    private static Collection<Long> users(String roleNumber) {
        // The role number is turned into an id first, because role-user rows hold the role id, not
        // the number.
        return QueryServiceHelper.query("epbs_dataperm_roleuser", "user_id", new QFilter("role_id", "=", DataPermRoleHelper.getRoleId(roleNumber)).toArray())
                .stream().map(dy -> dy.getLong("user_id")).collect(Collectors.toList());
    }

    @Test
    public void roleIsCreatedAssignedAndDeletedThroughTheService() {
        DataRole role = new DataRole();
        role.setNumber("RS1");
        role.setName("Role S1");
        // Creation fails while the role group does not exist yet.
        assertEquals("角色分组已删除或不存在。", call("createDataRole", role).getMessage());
        // Called only for its effect; after it, the group number defaultRoleGp is accepted.
        DataPermRoleHelper.getDefaultRoleGroup();
        role.setGroupNumber("defaultRoleGp");
        // 200 is the success code.
        assertEquals(200, call("createDataRole", role).getCode());
        role.setNumber("");
        // An empty number is rejected with its own message before anything is stored.
        assertEquals("编码不能为空。", call("createDataRole", role).getMessage());

        Map<String, Collection<Long>> none = Collections.emptyMap();
        // The first map lists users to add and the second lists users to remove, keyed by role
        // number.
        call("assignUserToRole", Collections.singletonMap("RS1", Arrays.asList(784001L, 784002L, 784003L)), none);
        // Worked: {784001, 784002, 784003} plus {784003, 784004} minus {784001, 784002} leaves
        // {784003, 784004}, and 784003 is stored only once although it is added twice.
        call("assignUserToRole", Collections.singletonMap("RS1", Arrays.asList(784003L, 784004L)),
                Collections.singletonMap("RS1", Arrays.asList(784001L, 784002L)));
        assertEquals(Arrays.asList(784003L, 784004L), users("RS1").stream().sorted().collect(Collectors.toList()));
        // An unknown role number is reported by name rather than ignored.
        assertEquals("角色“RS9”不存在。", call("assignUserToRole", Collections.singletonMap("RS9", Arrays.asList(1L)), none).getMessage());

        assertEquals(200, call("deleteRole", "RS1").getCode());
        // Deleting the role also removes its user rows.
        assertTrue(users("RS1").isEmpty());
        // A second delete of the same number reports that the role does not exist.
        assertEquals("角色“RS1”不存在。", call("deleteRole", "RS1").getMessage());
    }

    @Test
    public void savedTreeRowsGrantAndDeletedRowsRevoke() {
        long m = 784100L;
        model(m);
        BizPermContext ctx = new BizPermContext(m, "Entity", DataPermTypeEnum.WRITE);
        DataPermSaveService save = new DataPermSaveService(m + 5);
        // Returns the tree id for model m and entity epbs_structofentity under role m + 5,
        // creating it when absent.
        Long treeId = save.getOrGenTreeId(0L, m, "epbs_structofentity");
        // The new row is given a record entry for member m + 13 of the Entity dimension; nothing
        // is stored until save runs.
        DataPermSaveService.genRecordEntryEntity(save.addRow(treeId, m + 20, 1), m + 13, "Entity", "epbs_structofentity", 10);
        save.save();
        assertEquals(Collections.singleton(m + 13), new HashSet<>(DimPermService.INSTANCE.getAllMembIds(ctx, "Entity")));

        ThreadCache.clear();
        DataPermSaveService edit = new DataPermSaveService(m + 5);
        // Tree ids are keyed as model id and entity number joined by "&".
        assertEquals(treeId, edit.getTreeIds().get(m + "&epbs_structofentity"));
        // The last argument gives the key of each record, here its id.
        edit.deleteRecord(treeId, m + 20, AuthTypeEnum.DIM, dy -> dy.getLong("id"));
        edit.save();
        assertTrue(DimPermService.INSTANCE.getAllMembIds(new BizPermContext(m, "Entity", DataPermTypeEnum.WRITE), "Entity").isEmpty());
    }
}
