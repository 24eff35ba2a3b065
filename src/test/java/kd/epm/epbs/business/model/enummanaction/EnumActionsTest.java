package kd.epm.epbs.business.model.enummanaction;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EnumActionsTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    private static FormView page(String pageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(pageId);
        parameter.setAppId("epbs");
        parameter.setFormId("epbs_enum_val");
        return new FormView(parameter);
    }

    private static DynamicObject value(long id) {
        return QueryServiceHelper.queryOne("epbs_enum_val", "longnumber,level,parent,isleaf", new QFilter("id", "=", id).toArray());
    }

    @Test
    public void cutTextValueIsPastedUnderAnotherValue() {
        long m = 9550010000L;
        sql("insert into t_epbs_model(fid, fnumber, fshownumber, fsrcappnum) values (?, 'E1', 'E1', 'epbs')", m);
        sql("insert into t_epbs_enum_item(fid, fnumber, fname, fmodelid, fdatatype) values (?, 'Color', 'Colors', ?, 1)", m + 1, m);
        sql("insert into t_epbs_enum_val(fid, fnumber, fname, fmodelid, fenumitemid, fparentid, flongnumber, flevel, fseq, fisleaf) values "
                + "(?, 'Warm', 'Warm', ?, ?, 0, 'Warm', 1, 1, false), (?, 'Red', 'Red', ?, ?, ?, 'Warm!Red', 2, 1, true), "
                + "(?, 'Cold', 'Cold', ?, ?, 0, 'Cold', 1, 2, true)", m + 11, m, m + 1, m + 12, m, m + 1, m + 11, m + 13, m, m + 1);
        assertEquals("未获取到剪切的枚举值，请先剪切枚举值。",
                new EnumPasteAction(page("b5enum1"), m, m + 1, Collections.singletonList(m + 13)).doAction().getMessage());
        assertTrue(new EnumCutAction(page("b5enum1"), m, m + 1, Collections.singletonList(m + 12)).doAction().isSuccess());
        ThreadCache.clear();
        assertTrue(new EnumPasteAction(page("b5enum1"), m, m + 1, Collections.singletonList(m + 13)).doAction().isSuccess());
        assertEquals("Cold!Red", value(m + 12).getString("longnumber"));
        assertEquals(m + 13, value(m + 12).getLong("parent"));
        assertFalse(value(m + 13).getBoolean("isleaf"));
        assertTrue(value(m + 11).getBoolean("isleaf"));
    }
}
