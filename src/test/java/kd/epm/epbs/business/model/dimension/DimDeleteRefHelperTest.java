/*
 * Checks the reference report for a dimension in three stages: nothing references it, then a
 * business model references it, then an authorization set references it. A fresh helper is built
 * from the dimension id and model id for each check, so every assertion sees all rows inserted
 * before it.
 */
package kd.epm.epbs.business.model.dimension;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import kd.epm.epbs.business.model.EntityFixture;

public class DimDeleteRefHelperTest {

    @Test
    public void referencedDimensionsAreNamedWithTheirReferences() {
        EntityFixture f = new EntityFixture(9610050000L);
        long m = f.model;
        long org = DimensionServiceHelper.saveData(f.dimension("Org", "O", 1)).getLongValue("dimId");
        assertFalse(DimDeleteRefHelper.getInstance(org, m).hasRef().isHasRef());

        sql("insert into t_epbs_businessdomain(fid, fnumber, fname, fmodelid) values (?, 'D1', 'Finance', ?)", m + 60, m);
        // Business domain m+60 and business model m+61 supply the two number/name pairs that the
        // expected message joins with a dash.
        sql("insert into t_epbs_bizmodel(fid, fnumber, fname, fmodelid, fbusinessdomainidid, ftype) values (?, 'BM1', 'Report', ?, ?, '2')", m + 61, m, m + 60);
        sql("insert into t_epbs_relationmodelentity(fid, fnumber, fname, fmodelid, fbizmodelid, fdimensionid) values (?, 'Org', 'Org', ?, ?, ?)", m + 62, m, m + 61, org);
        assertEquals("维度“Org Org”被“业务模型“D1 Finance-BM1 Report””引用，", DimDeleteRefHelper.getInstance(org, m).hasRef().getMsg());

        // an auth set naming the dimension comes first, with its own message
        sql("insert into t_epbs_auth_set(fid, fmodelid, fappnum) values (?, ?, 'epbs')", m + 63, m);
        // The entry names the dimension by its number 'Org', not by id, and belongs to auth set
        // m+63 through its fid.
        sql("insert into t_epbs_auth_set_entryentity(fentryid, fid, fseq, fdimnumber, fentitynumber) values (?, ?, 1, 'Org', 'epbs_structofentity')", m + 64, m + 63);
        assertEquals("维度“Org”被授权设置引用。", DimDeleteRefHelper.getInstance(org, m).hasRef().getMsg());
    }
}
