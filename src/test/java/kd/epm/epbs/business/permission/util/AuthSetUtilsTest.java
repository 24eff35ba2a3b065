/*
 * Covers the auth-set utilities: copying the model-0 auth sets into a model and naming its details
 * from the model's dimensions, finding the roles that grant a member before it is deleted, and
 * building a data-role tab for a group. Rows are seeded with raw SQL, or through PermFixture model
 * and grant.
 */
package kd.epm.epbs.business.permission.util;

import static kd.epm.epbs.business.permission.PermFixture.grant;
import static kd.epm.epbs.business.permission.PermFixture.model;
import static kd.epm.epbs.business.permission.PermFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.common.enums.AuthTypeEnum;

public class AuthSetUtilsTest {

    @Test
    public void templatesAreCopiedOnceAndNamedByTheDimension() {
        sql("insert into t_epbs_model(fid, fnumber, fsrcappnum, fappnums) values (783001, 'M783001', 'epml', ',epml,')");
        sql("insert into t_epbs_auth_bizset(fid, fnumber, fbiztype, fentitynumber, ftype, fappnum) values (783002, 'DIM', '0', 'epbs_dimension', ',1,', 'epml')");
        sql("insert into t_epbs_dimension(fid, fnumber, fname, fmodelid) values (783003, 'Account', 'Account dim', 783001)");
        // The source auth set is stored under model 0 and has one entry, for dimension Account, in
        // group 783006.
        sql("insert into t_epbs_auth_set(fid, fauthbizid, fmodelid, fauthtype, fappnum, fdseq) values (783004, 1, 0, '1', 'epml', 0)");
        sql("insert into t_epbs_auth_set_entryentity(fentryid, fid, fseq, fgroup, fhasperm, fdimnumber, fentitynumber) values (783005, 783004, 0, 783006, true, 'Account', 'epbs_dimension')");
        AuthSetUtils.copyDefaultAuthSet2Model(783001L);
        // The second call must not add another copy; exactly one auth set ends up under model
        // 783001.
        AuthSetUtils.copyDefaultAuthSet2Model(783001L);
        assertEquals(1, QueryServiceHelper.query("epbs_auth_set", "id", new QFilter("model", "=", 783001L).toArray()).size());
        List<AuthBizBean> beans = AuthSetUtils.queryAuthSets(AuthTypeEnum.DIM, 783001L, null, 1, null);
        // The detail name is the fname of the model's dimension whose number is Account, found
        // under group 783006.
        assertEquals("Account dim", beans.get(0).getDatas().get(783006L).getDetails().get(0).getName());
    }

    @Test
    public void deleteCheckNamesTheRolesThatGrantTheMember() {
        long m = 783100L;
        model(m);
        grant(m, m + 20, 1, m + 11, 10);
        // A granted member yields the role number, which for m = 783100 is "R783100".
        assertEquals("R" + m, DataPermDelCheckRefHelper.checkDataPermConfig2Id(m, "Entity", "epbs_structofentity", Collections.singleton(m + 11), true));
        // A member with no grant yields null, meaning nothing blocks its deletion.
        assertNull(DataPermDelCheckRefHelper.checkDataPermConfig2Id(m, "Entity", "epbs_structofentity", Collections.singleton(m + 13), true));
    }

    @Test
    public void dataRoleTabOfAGroupCarriesItsDimensions() {
        long m = 783200L;
        model(m);
        sql("insert into t_epbs_auth_bizset(fid, fnumber, fbiztype, fentitynumber, ftype, fappnum) values (?, 'DIM', '0', 'epbs_dimension', ',1,', 'epbs')", m + 50);
        // The tab for group m + 20 is named after the group's dimension.
        assertEquals("Entity dim", DataRoleUtils.createTabManagerBean(AuthTypeEnum.DIM, m, "epbs", m, m + 20).getName());
        try {
            DataRoleUtils.createTabManagerBean(AuthTypeEnum.DIM, m, "epbs", m, m + 99);
        } catch (KDBizException e) {
            // An unknown group is refused with this message.
            assertEquals("当前组合类型不存在，请检查授权设置。", e.getMessage());
            return;
        }
        // Reached only if the unknown group was accepted.
        throw new AssertionError("unknown group accepted");
    }
}
