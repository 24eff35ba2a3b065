/*
 * Tests the SQL parts that EPDMDataRequest builds. where() refuses to work before a database type
 * is known, then yields a bound condition with its values in placeholder order. order() joins the
 * sort fields, and group() names each aggregate with an alias.
 */
package kd.epm.epbs.business.mservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.EpbsDBException;

/**
 * The SQL parts a data-model query request builds for the data-model service: bound conditions,
 * nested filters in parentheses, order and group with aggregate aliases.
 */
public class EPDMDataRequestTest {

    @Test
    public void requestBuildsBoundWhereOrderAndGroup() {
        EPDMDataRequest request = new EPDMDataRequest();
        try {
            // A request with nothing set can't build a where clause.
            request.where();
            fail();
        } catch (EpbsDBException e) {
            assertEquals("数据库类型未设置。", e.getMessage());
        }
        // The OR filter nests E2 inside E1's condition, and level 2 marks the pair as one group.
        EPDMFilter either = new EPDMFilter("fentity", "=", "E1");
        either.or(new EPDMFilter("fentity", "=", "E2"));
        either.setLevel(2);
        request.setFilters(Arrays.asList(either, new EPDMFilter("famount", ">", 5)));
        request.setOrds(Arrays.asList(new EPDMOrder("famount", "desc"), new EPDMOrder("fentity", "asc")));
        request.setGroup(new EPDMGroup("fentity", "famount", "sum"));
        request.setOraLike(false);

        EpdmWhere where = request.where();
        // The clause starts with a bound 1=? and joins the filters with and; the OR pair sits in
        // double parentheses, with its second part in its own pair.
        assertEquals("WHERE 1=? and ((fentity = ? OR (fentity = ?))) and famount > ?", where.getCondition());
        // The values follow the placeholders: 1 for 1=?, then E1, E2 and 5.
        assertArrayEquals(new Object[]{1, "E1", "E2", 5}, where.getVars());
        assertEquals("order by famount desc,fentity asc", request.order());
        EPDMDataRequest.GroupEntity group = request.group(false);
        assertEquals("group by fentity ", group.getGroupBy());
        // sum becomes SUM(famount) with the alias SUM_famount, which getFieldsAsMap maps back to
        // famount.
        assertEquals("fentity,SUM(famount) AS SUM_famount", group.getFields());
        assertEquals("SUM_famount", group.getFieldsAsMap().get("famount"));

        // A null aggregated field is refused, and the message names the SUM function.
        request.setGroup(new EPDMGroup("fentity", null, "sum"));
        try {
            request.group(false);
            fail();
        } catch (EpbsDBException e) {
            assertEquals("与GROUP BY对应的操作函数SUM参数不能为空。", e.getMessage());
        }
    }
}
