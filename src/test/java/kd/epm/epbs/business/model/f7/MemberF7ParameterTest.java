/*
 * Builds member picker trees for a custom dimension and for a year-period pair and compares them
 * as compact strings. The custom test narrows the tree with select ranges, including one on an id
 * that is not in the dimension. The period test creates year and period dimensions through the
 * save helper, seeds members with standard, enabled and disabled flags, and checks which pairs
 * appear.
 */
package kd.epm.epbs.business.model.f7;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import host.caller.epbs.EpbsMemberF7Parameter;
import host.caller.epbs.EpbsPeriodMemberF7Parameter;
import kd.bos.cache.ThreadCache;
import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.business.model.MemberFixture;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;

public class MemberF7ParameterTest {

    /**
     * Renders a node as its id followed by its children in parentheses, separated by commas. For
     * example root(r(a(a1))) is a chain of single children, and a leaf is printed bare.
     */
    private static String tree(TreeNode node) {
        return node.getChildren() == null || node.getChildren().isEmpty() ? node.getId()
                : node.getId() + node.getChildren().stream().map(MemberF7ParameterTest::tree).collect(Collectors.joining(",", "(", ")"));
    }

    @Test
    public void pickerTreeShowsTheChosenRange() {
        long m = 9610080000L;
        MemberFixture f = new MemberFixture(m);
        f.member(m + 11, "A", f.rootId, 2, "D" + m + "!A", false);
        f.member(m + 12, "A1", m + 11, 3, "D" + m + "!A!A1", true);
        sql("update t_epbs_structofcustom set fisleaf = false where fid = ?", f.rootId);
        ThreadCache.clear();
        EpbsMemberF7Parameter parameter = new EpbsMemberF7Parameter(m, "D" + m);
        // With no range, the whole chain root → A → A1 is shown below the picker's own "root"
        // node.
        assertEquals("root(" + f.rootId + "(" + (m + 11) + "(" + (m + 12) + ")))", tree(parameter.getTreeBuilder(parameter).buildTree(null)));
        // Excluding A itself and keeping only its direct children leaves A1 directly under the
        // picker root.
        parameter.setSelectRange(Collections.singletonMap(m + 11, RangeEnum.DIRECTSUB_EXCLUDE.getIndex()));
        assertEquals("root(" + (m + 12) + ")", tree(parameter.getTreeBuilder(parameter).buildTree(null)));
        // a range on a member the dimension does not have shows nothing, not everything
        parameter.setSelectRange(Collections.singletonMap(1L, RangeEnum.ALL.getIndex()));
        assertEquals("root", tree(parameter.getTreeBuilder(parameter).buildTree(null)));
        // The range list still offers 11 entries after the empty result.
        assertEquals(11, parameter.getRangeItems().size());
    }

    @Test
    public void periodPickerPairsStandardYearsWithEnabledPeriods() {
        long m = 9610090000L;
        MemberFixture f = new MemberFixture(m);
        // Dimension types m+20 and m+21 name the structure and base member entities that the year
        // and period dimensions will use.
        sql("insert into t_epbs_dimtype(fid, fnumber, ftype, fappnumber, fmembertreemodel, fbasemembermodel) values (?, 'Year', '3', 'epbs', 'epbs_structofyear', "
                + "'epbs_memberofyear'), (?, 'Period', '4', 'epbs', 'epbs_structofperiod', 'epbs_memberofperiod')", m + 20, m + 21);
        long yearDim = save(f, "Year", m + 20);
        long periodDim = save(f, "Period", m + 21);
        // Y is the year root, FY1 is a standard year and FYX is not.
        sql("insert into t_epbs_structofyear(fid, fnumber, fname, flevel, fdseq, fenable, fisstandard, fmodelid, fdimensionid, fparentid) values "
                + "(?, 'Y', 'Y', 1, 0, '1', true, ?, ?, 0), (?, 'FY1', 'FY1', 2, 1, '1', true, ?, ?, ?), (?, 'FYX', 'FYX', 2, 2, '1', false, ?, ?, ?)",
                m + 30, m, yearDim, m + 31, m, yearDim, m + 30, m + 32, m, yearDim, m + 30);
        // The save created a non-group view for the period dimension, and p is its level-1 member,
        // used as the parent of the months.
        long view = kd.bos.servicehelper.QueryServiceHelper.queryOne("epbs_struct_view", "id",
                new kd.bos.orm.query.QFilter("dimension", "=", periodDim).and("isgroup", "=", false).toArray()).getLong("id");
        long p = kd.bos.servicehelper.QueryServiceHelper.queryOne("epbs_structofperiod", "id",
                new kd.bos.orm.query.QFilter("view", "=", view).and("level", "=", 1).toArray()).getLong("id");
        // M01 is enabled and M02 is disabled ('0').
        sql("insert into t_epbs_structofperiod(fid, fnumber, fname, flevel, fdseq, fenable, fmodelid, fdimensionid, fparentid, fviewid) values "
                + "(?, 'M01', 'M01', 2, 1, '1', ?, ?, ?, ?), (?, 'M02', 'M02', 2, 2, '0', ?, ?, ?, ?)",
                m + 41, m, periodDim, p, view, m + 42, m, periodDim, p, view);
        ThreadCache.clear();
        EpbsPeriodMemberF7Parameter parameter = new EpbsPeriodMemberF7Parameter(m, "Year", "Period");
        TreeNode root = parameter.getTreeBuilder(parameter).buildTree(null);
        String y = String.valueOf(m + 31);
        // Node ids join a year id and a period id with '@'. Only the standard year FY1 appears,
        // paired with the root p and with the enabled M01; FYX and M02 are left out.
        assertEquals("root(" + y + "@" + p + "(" + y + "@" + (m + 41) + "))", tree(root));
        // The node text starts with the year number directly followed by the period number, e.g.
        // "FY1" + "M01".
        assertEquals("FY1M01", root.getTreeNode(y + "@" + (m + 41)).getText().split(" ")[0]);
    }

    private static long save(MemberFixture f, String number, long type) {
        kd.bos.dataentity.entity.DynamicObject dimension = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("epbs_dimension");
        dimension.set("number", number);
        // The short number is the first two characters, e.g. "Ye" and "Pe", so the number must
        // have at least two characters.
        dimension.set("shortnumber", number.substring(0, 2));
        dimension.set("model", f.model);
        dimension.set("dtypeid", type);
        return DimensionServiceHelper.saveData(dimension).getLongValue("dimId");
    }
}
