/*
 * Runs the base-data member task for one custom dimension and checks that base-data rows of the
 * linked object become level-2 members of the default view, in sequence order. The seeding defines
 * a base-data object whose number and name columns map to stored fields, three data rows (one of
 * them from another object), and one member already sourced from the first row under an old name.
 * The task takes the model, dimension and view ids as parameters.
 */
package kd.epm.epbs.business.model.member.task;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.MemberFixture;

public class BaseDataMemberTaskTest {

    @Test
    public void baseDataOfTheDimensionBecomesMembersOfItsDefaultView() {
        ThreadCache.clear();
        long m = 9580010000L;
        MemberFixture f = new MemberFixture(m);
        sql("insert into t_epbs_basedataobject(fid, fnumber, fname, ftype) values (?, 'REG', 'Regions', '3')", m + 50);
        // The first column is flagged as the number (true, false) and the second as the name
        // (false, true).
        sql("insert into t_epbs_basedataobject_centryentity(fentryid, fid, fseq, fcisnumber, fcisname, fcnumber, fcname) values "
                + "(?, ?, 0, true, false, 'number', 'Number'), (?, ?, 1, false, true, 'name', 'Name')", m + 51, m + 50, m + 52, m + 50);
        // The relation stores column number in field0 and column name in field1.
        sql("insert into t_epbs_basedatarelation(fid, fobjectid, ffieldid, ffieldname) values (?, ?, ?, 'field0'), (?, ?, ?, 'field1')",
                m + 53, m + 50, m + 51, m + 54, m + 50, m + 52);
        // X01 belongs to object m+99, so it must not become a member.
        sql("insert into t_epbs_basedata(fid, fobjectid, ffield0, ffield1) values (?, ?, 'R01', 'North'), (?, ?, 'R02', 'South'), (?, ?, 'X01', 'Other')",
                m + 61, m + 50, m + 62, m + 50, m + 63, m + 99);
        sql("update t_epbs_dimension set fbasedataid = ? where fid = ?", m + 50, f.dimId);
        // a member imported from the system earlier, named as its base data was then
        f.member(m + 70, "R01", f.rootId, 2, "D" + m + "!R01", true);
        // Base member m+170 is marked as sourced from base-data row m+61, the R01 row, so the task
        // can match it rather than add it again.
        sql("update t_epbs_memberofcustom set fsourcetype = '2', fobjectid = ?, fsource = ? where fid = ?", m + 50, m + 61, m + 170);
        sql("update t_epbs_structofcustom set fname = 'Old' where fid = ?", m + 70);
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", m);
        params.put("dimensionId", f.dimId);
        params.put("viewId", f.viewId);
        new BaseDataMemberTask().execute(RequestContext.get(), params);
        DynamicObjectCollection members = QueryServiceHelper.query("epbs_structofcustom", "number,name,longnumber",
                new QFilter("dimension", "=", f.dimId).and("level", "=", 2).toArray(), "dseq");
        // Only R01 and R02 exist at level 2: R01 is not duplicated, R02 is added and X01 is
        // skipped.
        assertEquals(2, members.size());
        assertEquals("D" + m + "!R02", members.get(1).getString("longnumber"));
        assertEquals("South", members.get(1).getString("name"));
        // The existing member's name goes from "Old" back to the current base-data name.
        assertEquals("North", members.get(0).getString("name"));
    }
}
