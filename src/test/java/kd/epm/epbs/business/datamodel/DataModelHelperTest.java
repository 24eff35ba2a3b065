/*
 * Checks data-model lookups against rows inserted once for the class. Biz-extension text is split
 * into a DB model and a type, a main model is mapped to its data model through a preset row, and
 * only ETL tasks with parameter rows are listed.
 */
package kd.epm.epbs.business.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.util.Pair;

public class DataModelHelperTest {

    @BeforeClass
    public static void dataModels() {
        // fbizext is comma-separated, with the first part read as DB model and the third as type.
        // So '101,202,3' gives 101 and 3, while the empty third part of '101,202,' yields null.
        DB.execute(DBRoute.basedata, "insert into t_epdm_datamodel(fid, fbizext) values (660001, '101,202,3'), (660002, '101,202,')", null);
        DB.execute(DBRoute.basedata, "insert into t_epdm_dm_preset(fid, fdatamodelid, fmainmodel) values (660003, 660001, 660009)", null);
        DB.execute(DBRoute.basedata, "insert into t_epdm_etl_task(fid, fnumber) values (660004, 'T1'), (660005, 'T2')", null);
        DB.execute(DBRoute.basedata, "insert into t_epdm_etl_task_params(fentryid, fid, fseq, fparam_number, fparam_value) values (660006, 660004, 1, 'year', '2026')", null);
    }

    @Test
    public void bizExtGivesDbModelAndType() {
        Pair<Long, Long> info = DataModelHelper.getBizModelInfo(660001L);
        assertEquals(Long.valueOf(101L), info.p1);
        assertEquals(Long.valueOf(3L), info.p2);
        assertNull(DataModelHelper.getBizModelInfo(660002L));
        assertEquals(Collections.singleton(660001L), DataModelHelper.getBizModelInfoMap(new HashSet<>(Arrays.asList(660001L, 660002L))).keySet());
        assertEquals(Long.valueOf(660001L), DataModelHelper.getDataModelResMainIdMap(Collections.singleton(660009L)).get(660009L));
    }

    @Test
    public void onlyTasksWithNumberedParametersAreListed() {
        // Task T2 has no parameter row, so only T1's row with value 2026 comes back.
        DynamicObjectCollection rows = DataModelHelper.getParamsByTaskIds(Arrays.asList(660004L, 660005L));
        assertEquals(1, rows.size());
        assertEquals("2026", rows.get(0).getString("params.param_value"));
    }
}
