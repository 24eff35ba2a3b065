/*
 * Exercises cutting and pasting enum values within one enum item, checking long numbers, parents,
 * leaf flags and the order of children afterwards. Each test seeds a model, the item and a small
 * tree, then cuts and pastes through views that share one page id. The thread cache is cleared
 * between the cut and the paste.
 */
package kd.epm.epbs.business.model.enummanaction;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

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

    /**
     * Cut and paste in one test are given views with the same page id; each test uses its own id.
     */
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
        // Tree: Warm (m+11) with child Red (m+12), and Cold (m+13) as a top-level leaf.
        sql("insert into t_epbs_enum_val(fid, fnumber, fname, fmodelid, fenumitemid, fparentid, flongnumber, flevel, fseq, fisleaf) values "
                + "(?, 'Warm', 'Warm', ?, ?, 0, 'Warm', 1, 1, false), (?, 'Red', 'Red', ?, ?, ?, 'Warm!Red', 2, 1, true), "
                + "(?, 'Cold', 'Cold', ?, ?, 0, 'Cold', 1, 2, true)", m + 11, m, m + 1, m + 12, m, m + 1, m + 11, m + 13, m, m + 1);
        // Pasting before any cut returns a message rather than success.
        assertEquals("未获取到剪切的枚举值，请先剪切枚举值。",
                new EnumPasteAction(page("b5enum1"), m, m + 1, Collections.singletonList(m + 13)).doAction().getMessage());
        assertTrue(new EnumCutAction(page("b5enum1"), m, m + 1, Collections.singletonList(m + 12)).doAction().isSuccess());
        // Because the cache is cleared here, the paste can only succeed if the cut values are held
        // somewhere that outlives the thread cache.
        ThreadCache.clear();
        assertTrue(new EnumPasteAction(page("b5enum1"), m, m + 1, Collections.singletonList(m + 13)).doAction().isSuccess());
        // Red moves under Cold, so its long number is rebuilt from its new parent. Cold gains a
        // child and Warm, left with none, becomes a leaf.
        assertEquals("Cold!Red", value(m + 12).getString("longnumber"));
        assertEquals(m + 13, value(m + 12).getLong("parent"));
        assertFalse(value(m + 13).getBoolean("isleaf"));
        assertTrue(value(m + 11).getBoolean("isleaf"));
    }

    @Test
    public void refusedCutIsNotPastedAndPastedChildrenKeepTheirOrder() {
        long m = 9550020000L;
        sql("insert into t_epbs_model(fid, fnumber, fshownumber, fsrcappnum) values (?, 'E2', 'E2', 'epbs')", m);
        sql("insert into t_epbs_enum_item(fid, fnumber, fname, fmodelid, fdatatype) values (?, 'Color', 'Colors', ?, 1)", m + 1, m);
        String insert = "insert into t_epbs_enum_val(fid, fnumber, fname, fmodelid, fenumitemid, fparentid, flongnumber, flevel, fseq, fisleaf) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Each row gives: id offset from m, number (also used as name), parent offset with 0 for
        // top level, long number, level, sequence and leaf flag.
        Object[][] values = {{11, "Warm", 0, "Warm", 1, 1, false}, {12, "Red", 11, "Warm!Red", 2, 1, true}, {13, "Green", 0, "Green", 1, 2, true},
                {14, "X", 0, "X", 1, 3, false}, {15, "XA", 14, "X!XA", 2, 1, false}, {16, "XA1", 15, "X!XA!XA1", 3, 1, true},
                {18, "XA2", 15, "X!XA!XA2", 3, 2, true}, {17, "XB", 14, "X!XB", 2, 2, true}};
        for (Object[] v : values) {
            // A parent offset of 0 becomes parent id 0 rather than m, marking a top-level value.
            sql(insert, m + (int) v[0], v[1], v[1], m, m + 1, (int) v[2] == 0 ? 0L : m + (int) v[2], v[3], v[4], v[5], v[6]);
        }
        // a cut across levels is refused and leaves nothing to paste
        assertFalse(new EnumCutAction(page("b9enum2"), m, m + 1, Arrays.asList(m + 11, m + 12)).doAction().isSuccess());
        ThreadCache.clear();
        assertEquals("未获取到剪切的枚举值，请先剪切枚举值。",
                new EnumPasteAction(page("b9enum2"), m, m + 1, Collections.singletonList(m + 13)).doAction().getMessage());
        assertTrue(new EnumCutAction(page("b9enum2"), m, m + 1, Collections.singletonList(m + 14)).doAction().isSuccess());
        ThreadCache.clear();
        assertTrue(new EnumPasteAction(page("b9enum2"), m, m + 1, Collections.singletonList(m + 13)).doAction().isSuccess());
        // The whole X subtree moves under Green, so a value three levels down gets the prefix
        // "Green!" on its old long number.
        assertEquals("Green!X!XA!XA1", value(m + 16).getString("longnumber"));
        assertEquals(Arrays.asList("XA", "XB"), QueryServiceHelper.query("epbs_enum_val", "number", new QFilter("parent", "=", m + 14).toArray(), "dseq")
                .stream().map(v -> v.getString("number")).collect(Collectors.toList()));
    }
}
