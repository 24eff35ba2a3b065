/*
 * Checks that properties are filtered by view group. Two properties, Memo and Hidden, are defined
 * on the same dimension, and filterPropBeans returns only the one linked to the view's group.
 */
package kd.epm.epbs.business.model.prop;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.model.MemberFixture;

public class PropServiceHelperTest {

    @Test
    public void aPropertyIsVisibleInTheViewsOfTheGroupsItNamesOnly() {
        ThreadCache.clear();
        long m = 9590010000L;
        MemberFixture f = new MemberFixture(m);
        sql("insert into t_epbs_propertydefined(fid, fnumber, fname, fmodelid, fdimensionid, fdatatype) values (?, 'Memo', 'Memo', ?, ?, '2'), "
                + "(?, 'Hidden', 'Hidden', ?, ?, '2')", m + 71, m, f.dimId, m + 72, m, f.dimId);
        // Only Memo is linked to the fixture's view group; Hidden has no group rows, so it is
        // expected to be left out.
        sql("insert into t_epbs_propertydefined_viewgpids(fpkid, fid, fbasedataid) values (?, ?, ?)", m + 73, m + 71, f.viewGpId);
        assertEquals(1, PropServiceHelper.filterPropBeans(m, f.dimId, f.viewId).size());
        assertEquals("Memo", PropServiceHelper.filterPropBeans(m, f.dimId, f.viewId).iterator().next().getNumber());
    }
}
