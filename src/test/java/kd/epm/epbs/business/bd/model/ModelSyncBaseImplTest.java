/*
 * Checks the singleton ModelSyncBaseImpl, which copies a product's model into the shared
 * epbs_model list. Saving records the source app and the app list. Updating copies the changed
 * name, status and creator. Removing app numbers shrinks the list, until removing the source app
 * deletes the shared row. A product with no model entity fails with a business exception whose
 * message carries the cause.
 */
package kd.epm.epbs.business.bd.model;

import static kd.epm.epbs.business.permission.PermFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/** The shared model list kept in step with a product's own model. */
public class ModelSyncBaseImplTest {

    /**
     * Returns null once the shared row has been removed.
     */
    private static DynamicObject shared(long id) {
        return QueryServiceHelper.queryOne("epbs_model", "name,srcappnum,appnums,status,creator", new QFilter("id", "=", id).toArray());
    }

    @Test
    public void productModelIsSavedUpdatedAndRemoved() {
        long m = 9160100L;
        sql("insert into t_bos_user(fid, fnumber) values (?, 'u9160100')", m + 1);
        sql("insert into t_emr_model(fid, fnumber, fname, fstatus, fenable, fcreatorid) values (?, 'R', 'Report', 'C', '1', ?)", m, m + 1);
        ModelSyncService sync = ModelSyncBaseImpl.getInstance();
        sync.saveEpbsModel(m, AppTypeEnum.EMR, new AppTypeEnum[]{AppTypeEnum.CM});
        DynamicObject model = shared(m);
        assertEquals("emr", model.getString("srcappnum"));
        // appnums has a leading comma, so splitting ",emr,cm," yields an empty first element
        // besides emr and cm.
        assertEquals(new HashSet<>(Arrays.asList("", "emr", "cm")), new HashSet<>(Arrays.asList(model.getString("appnums").split(","))));

        sql("update t_emr_model set fname = 'Report 2', fstatus = 'A' where fid = ?", m);
        sync.updateEpbsModel(Collections.singleton(m));
        model = shared(m);
        assertEquals("Report 2", model.getString("name"));
        assertEquals("A", model.getString("status"));
        // The creator is copied from the product model's creator id, m + 1.
        assertEquals(m + 1, model.getLong("creator"));

        Map<Long, Collection<AppTypeEnum>> remove = Collections.singletonMap(m, Collections.singleton(AppTypeEnum.CM));
        sync.removeEpbsModel2Appnum(remove);
        // Removing cm leaves only the source app.
        assertEquals(",emr,", shared(m).getString("appnums"));
        sync.removeEpbsModel2Appnum(Collections.singletonMap(m, Collections.singleton(AppTypeEnum.EMR)));
        // Removing the source app itself deletes the shared row.
        assertNull(shared(m));
    }

    @Test
    public void productWithoutModelsFailsWithTheCause() {
        try {
            // No epdm_model entity exists, so the save fails, and the metadata error is kept
            // inside the exception message.
            ModelSyncBaseImpl.getInstance().saveEpbsModel(9160200L, AppTypeEnum.EPDM, new AppTypeEnum[]{AppTypeEnum.EPDM});
            throw new AssertionError("no error");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Entity metadata epdm_model does not exist."));
        }
    }
}
