/*
 * Exercises dimension saving, number validation and storage updates against the tables that the
 * member fixture seeds for each model id. Saving goes through the serialized task path and is
 * checked by querying dimensions and views back. The rule checks run through a shared helper that
 * expects a business exception carrying an exact message. The thread cache is cleared before each
 * test so cached data from one test cannot leak into the next.
 */
package kd.epm.epbs.business.model.dimension;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.MemberFixture;
import kd.epm.epbs.business.model.dimension.task.DimensionSaveTask;
import kd.epm.epbs.business.model.view.valid.MemberSaveValidUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class DimensionServiceHelperTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    @Test
    public void savedDimensionsGetTheirPlaceAndDefaultViews() {
        MemberFixture f = new MemberFixture(9570010000L);
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("epbs_dimension");
        second.set("number", "Region");
        second.set("shortnumber", "Region");
        second.set("model", f.model);
        // The new dimension reuses the fixture's dimension type, m+1, and joins the fixture's own
        // dimension in the same model.
        second.set("dtypeid", f.model + 1);
        Map<String, Object> args = new HashMap<>();
        // The task reads the dimension only as bytes under the key "dynamicObject", so the object
        // is serialized rather than passed directly.
        args.put("dynamicObject", ObjectSerialUtil.toByteSerialized(second));
        DimensionSaveTask task = new DimensionSaveTask();
        task.execute(RequestContext.get(), args);
        DynamicObjectCollection dims = QueryServiceHelper.query("epbs_dimension", "id,number,dseq,status",
                new QFilter("model", "=", f.model).toArray(), "dseq");
        assertEquals("Region", dims.get(1).getString("number"));
        // Ordered by dseq, the fixture's dimension comes first, so the saved one is at index 1 and
        // takes sequence 2.
        assertEquals(2, dims.get(1).getInt("dseq"));
        assertEquals("1", dims.get(1).getString("status"));
        // the group takes the short number, with "1" added when it equals the dimension number
        DynamicObjectCollection views = QueryServiceHelper.query("epbs_struct_view", "number,isgroup,isdefault",
                new QFilter("dimension", "=", dims.get(1).getLong("id")).toArray(), "isgroup desc");
        assertEquals("Region1", views.get(0).getString("number"));
        assertEquals("Region", views.get(1).getString("number"));
        assertTrue(views.get(1).getBoolean("isdefault"));
    }

    /**
     * If the check returns normally, fail raises an AssertionError, which this catch does not
     * take. Otherwise the business exception's message must match exactly.
     */
    private static void refused(Runnable check, String message) {
        try {
            check.run();
            fail(message);
        } catch (kd.bos.exception.KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void aNewDimensionNumberedLikeAnotherIsRefused() {
        MemberFixture f = new MemberFixture(9570090000L);
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("epbs_dimension_edit");
        parameter.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        parameter.setCustomParam("model", f.model);
        kd.epm.epbs.formplugin.dimension.DimensionEditPlugin plugin = new kd.epm.epbs.formplugin.dimension.DimensionEditPlugin();
        plugin.setView(new kd.bos.form.FormView(parameter));
        // The number differs from the fixture's dimension number "D9570090000" only in case, which
        // the rule treats as a clash.
        plugin.getView().getModel().setValue("dimnumber", "d9570090000");
        plugin.getView().getModel().setValue("dimshortnumber", "Area");
        refused(() -> DimensionServiceHelper.checkAddData(plugin), "体系下已存在维度编码（不区分大小写）“d9570090000”，请修改后重试。");
    }

    @Test
    public void numbersBreakingTheRulesAreRefused() {
        refused(() -> DimensionServiceHelper.checkDimensionNumber("1abc"), "编码只可包含半角数字和半角字母，不可以数字开头，请修改后重试。");
        refused(() -> DimensionServiceHelper.checkDimensionNumber("route"), "“Route”、“R”、“Process”、“BP”为编码保留字，请修改后重试。");
        refused(() -> DimensionServiceHelper.checkDimensionNumber("FromX"), "编码不允许使用“From”、“RTotal”开头，请修改后重试。");
        refused(() -> DimensionServiceHelper.checkDimensionNumber("fmoney"), "“fmoney”为编码保留字，请修改后重试。");
        refused(() -> DimensionServiceHelper.checkDimOrFieldNumber("A.b"), "维度编码和简码不允许包含“.”，请修改后重试。");
        refused(() -> MemberSaveValidUtil.checkNumber("a..b"), MemberSaveValidUtilMessages.FORMAT);
        refused(() -> MemberSaveValidUtil.checkNumber("x._INV"), "编码不能以._inv结尾。");
        StringBuilder parent = new StringBuilder("R");
        // Starting from 1 character and adding 5 at a time, the loop stops at 1996 characters (1 +
        // 5·399). With the child "A" the result stays within 2000 characters, but "ABCDEFG" adds 7
        // and goes past it, whether or not a one-character separator is counted.
        while (parent.length() < 1995) {
            parent.append("!ABCD");
        }
        assertEquals(null, MemberSaveValidUtil.checkLongNumber(parent.toString(), "A"));
        assertEquals("长编码长度超过2000个字符，请检查层级是否过多。", MemberSaveValidUtil.checkLongNumber(parent.toString(), "ABCDEFG"));
    }

    @Test
    public void parentsOfTheViewBecomeDynamicCalc() {
        MemberFixture f = new MemberFixture(9570030000L);
        f.member(9570030011L, "A", f.rootId, 2, "D9570030000!A", false);
        f.member(9570030012L, "A1", 9570030011L, 3, "D9570030000!A!A1", true);
        // The root is made a non-leaf so the view has two parents, the root and A; A1 stays the
        // only leaf. The two rows of storage type "5" counted below are those two parents.
        sql("update t_epbs_structofcustom set fisleaf = false where fid = ?", f.rootId);
        DimensionServiceHelper.updateStorage(f.model, f.dimId, f.viewId);
        assertEquals(2, QueryServiceHelper.query("epbs_structofcustom", "id",
                new QFilter("dimension", "=", f.dimId).and("storagetype", "=", "5").toArray()).size());
    }

    /**
     * Holds the long format message under one name so the assertion above stays readable.
     */
    private static final class MemberSaveValidUtilMessages {
        static final String FORMAT = "编码：1、只能使用半角字符；2、只能使用数字、字母（不区分大小写）、小数点、下划线和减号组成，并且只能由数字、字母（不区分大小写）开头；"
                + "3、两个小数点之间必须由其他字符隔开；4、最多录入50个字符。";
    }
}
