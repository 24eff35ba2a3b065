/*
 * DataPermServiceHelper reads the permission-class switch of model 786001 from parameter EPM003
 * and looks up the permission class stored for an entity record. The test defines EPM003 as true,
 * so the switch reads true, then inserts one class row and looks it up with a matching and a
 * non-matching record id.
 */
package kd.epm.epbs.business.permission.data;

import static kd.epm.epbs.business.permission.PermFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.business.paramsetting.ParamSetSaveOp;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;

public class DataPermServiceHelperTest {

    @Test
    public void permissionClassSwitchIsReadBackAndEntitiesGetTheirClass() {
        // Clears values cached on the thread so the first read sees no EPM003.
        ThreadCache.clear();
        assertFalse(DataPermServiceHelper.openPermPriority(786001L));
        ParamSettingModel model = new ParamSettingModel();
        model.setNumber("EPM003");
        model.setName(new LocaleString("Permission class"));
        model.setType(PsDataTypeEnum.BOOLEAN);
        model.setParams("true");
        model.setDesc(new LocaleString("Switch"));
        assertTrue(new ParamSetSaveOp(true, model, Collections.singleton("add")).save().isSuccess());
        // Cleared again so openPermClass reads the newly defined EPM003 instead of a cached
        // result.
        ThreadCache.clear();
        assertTrue(DataPermServiceHelper.openPermClass(786001L));

        sql("insert into t_epbs_permclass_entity(fid, fmodel, fentitynumber, fentityid, fpermclass) values (786002, 786001, 'bill', 786003, 786004)");
        // Model, entity number and record id match the inserted row, so its fpermclass 786004 is
        // returned.
        assertEquals(786004L, DataPermServiceHelper.queryPermClassEntity(786001L, "bill", 786003L));
        // No row for record 786005, which gives 0.
        assertEquals(0L, DataPermServiceHelper.queryPermClassEntity(786001L, "bill", 786005L));
    }
}
