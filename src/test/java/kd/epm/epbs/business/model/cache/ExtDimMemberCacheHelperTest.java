/*
 * Loads the Entity members of an extended business model from its cube through
 * ExtDimMemberCacheHelper; before the flag is set, no member set is loaded. After the flag
 * changes, the helper entry and both model caches are cleared so that the next get reads the
 * updated row.
 */
package kd.epm.epbs.business.model.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TreeSet;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.olap.OlapFixture;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ExtDimMemberCacheHelperTest {

    @Test
    public void membersOfAnExtendedModelComeFromItsCube() {
        long m = 9610110000L;
        OlapFixture.model(m);
        BizModelInitHelper.initBizModelOLAPBase(m + 8, EpbsModelCacheHelper.get(m));
        // not an extended model: nothing is loaded
        assertNull(ExtDimMemberCacheHelper.get(m, m + 8, "Entity").getMemberSet());
        // Drops the entry cached by the first get, so the next get loads again.
        ExtDimMemberCacheHelper.invalidate(m + 8, "Entity");
        OlapFixture.sql("update t_epbs_bizmodel set fisextmulti = true where fid = ?", m + 8);
        ThreadCache.clear();
        EpbsModelCacheHelper.invalidateModelKeyById(m);
        // The TreeSet sorts the members, so the comparison does not depend on set order.
        assertEquals("[E0, E1, E2]", new TreeSet<>(ExtDimMemberCacheHelper.get(m, m + 8, "Entity").getMemberSet()).toString());
    }
}
