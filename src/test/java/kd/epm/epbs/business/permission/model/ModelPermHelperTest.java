/*
 * Covers model admins and their role. Making the creator an admin lets the current user find the
 * model. Deleting a model removes both its admin rows and the user's role rows, and menu checks go
 * through item rows stored on the model role. Model rows are inserted directly with a chosen
 * creator, and ThreadCache is cleared before each test. Calls that take no user id pass only when
 * the current user is user 1.
 */
package kd.epm.epbs.business.permission.model;

import static kd.epm.epbs.business.permission.PermFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelPermHelperTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    private static void model(long m, long creator) {
        // The model number is "M" followed by the id, and the creator column feeds
        // createModelAdmin.
        sql("insert into t_epbs_model(fid, fnumber, fsrcappnum, fappnums, fcreatorid) values (?, ?, 'epbs', ',epbs,', ?)", m, "M" + m, creator);
    }

    @Test
    public void creatorBecomesAdminAndFindsTheModel() {
        model(781001L, 1L);
        // The model is loaded as an entity object, so the admin comes from the stored creator,
        // user 1.
        ModelPermHelper.createModelAdmin(BusinessDataServiceHelper.loadSingle(781001L, "epbs_model"));
        assertTrue(ModelPermHelper.getLimitedModelListByUser(AppTypeEnum.EPBS).contains(781001L));
        assertTrue(ModelPermHelper.isUserHasRootPermByModel(781001L, AppTypeEnum.EPBS));
        // The overload that takes a user checks user 781999, who has no admin row, so the answer
        // is false.
        assertFalse(ModelPermHelper.isUserHasRootPermByModel(781999L, 781001L, AppTypeEnum.EPBS));
    }

    @Test
    public void deletingTheAdminRevokesItsModelRole() {
        model(781002L, 781902L);
        ModelPermHelper.createOrAppendModelAdmin(781002L, 781902L, "epbs", ",epbs,");
        ModelPermHelper.createOrAppendModelAdmin(781002L, 0L, "epbs", ",epbs,");
        // After calls for users 781902 and 0, the assertion expects two role rows for 781902 on
        // the model role.
        assertEquals(2, QueryServiceHelper.query("perm_userrole", "id",
                new kd.bos.orm.query.QFilter("user", "=", 781902L).and("role", "=", "3VK4H5=JCWAD").toArray()).size());
        // Deleting the model must remove both its admin rows and the role rows for its admin user.
        ModelPermHelper.delete(Collections.singleton(781002L));
        assertFalse(QueryServiceHelper.exists("epbs_model_admin", new kd.bos.orm.query.QFilter("model", "=", 781002L).toArray()));
        assertFalse(QueryServiceHelper.exists("perm_userrole", new kd.bos.orm.query.QFilter("user", "=", 781902L).toArray()));
    }

    @Test
    public void menuPermissionComesFromTheModelRole() {
        model(781003L, 781903L);
        ModelPermHelper.createOrAppendModelAdmin(781003L, 1L, "epbs", ",epbs,");
        // Grants item3 on form epbs_t3 to the model role, which user 1 now holds for model 781003.
        sql("insert into t_perm_rolepermdetial(fid, froleid, fbizappid, fentitytypeid, fpermitemid) values (781013, '3VK4H5=JCWAD', 'epbs', 'epbs_t3', 'item3')");
        assertTrue(ModelPermHelper.getModelPermByUser(AppTypeEnum.EPBS, null, null).contains(781003L));
        assertTrue(ModelPermHelper.checkPermission(781003L, "epbs", "epbs_t3", "item3"));
        // Only the stored item passes; item4 on the same form is refused.
        assertFalse(ModelPermHelper.checkPermission(781003L, "epbs", "epbs_t3", "item4"));
        // The message embeds the model number passed in.
        assertEquals("用户无当前体系“M3”使用权限。", ModelPermHelper.getNoModelPermMsg("M3"));
    }
}
