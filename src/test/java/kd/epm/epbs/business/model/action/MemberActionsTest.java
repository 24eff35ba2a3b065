/*
 * Tests the cut, paste and delete member actions on a small Custom tree: A with children A1 and
 * A2, and the leaf B, all under the root. Each test uses its own model number so its rows never
 * collide with another test's. Cut and paste share state only through the page cache of a page id:
 * the cut stores the ids under "cutMemberIds" and the paste reads and then removes them, so both
 * must use the same page id. ThreadCache is cleared between actions so the later one reads fresh
 * rows.
 */
package kd.epm.epbs.business.model.action;

import static kd.epm.epbs.business.model.MemberFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import kd.epm.epbs.business.model.MemberFixture;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Members of D under the root R: A (11) > A1 (12), A2 (13); B (14).
 */
public class MemberActionsTest {

    @Before
    public void newRequest() {
        // Clears cached values left by a previous test in the same thread.
        ThreadCache.clear();
    }

    /**
     * Ids are m+11 to m+14; levels and long numbers are set by hand and must follow the parent
     * chain, e.g. A1 is level 3 with long number "D<m>!A!A1".
     */
    private static MemberFixture tree(long m) {
        MemberFixture f = new MemberFixture(m);
        String root = "D" + m;
        f.member(m + 11, "A", f.rootId, 2, root + "!A", false);
        f.member(m + 12, "A1", m + 11, 3, root + "!A!A1", true);
        f.member(m + 13, "A2", m + 11, 3, root + "!A!A2", true);
        f.member(m + 14, "B", f.rootId, 2, root + "!B", true);
        return f;
    }

    /** A page the member tree is shown on; the same page id is the same page between calls. */
    private static FormView page(String pageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(pageId);
        parameter.setAppId("epbs");
        parameter.setFormId("epbs_structofcustom");
        return new FormView(parameter);
    }

    /**
     * Returns null when no tree row has the id, which the delete test uses to check removal.
     */
    private static DynamicObject row(long id) {
        return QueryServiceHelper.queryOne("epbs_structofcustom", "longnumber,level,parent,isleaf", new QFilter("id", "=", id).toArray());
    }

    @Test
    public void cutMemberIsPastedUnderAnotherParentWithItsSubtree() {
        long m = 9540010000L;
        MemberFixture f = tree(m);
        // Cutting A and pasting it under B moves the subtree: B is level 2, so A becomes level 3
        // and A2 level 4 with long number D…!B!A!A2, B stops being a leaf, and the cut ids are
        // gone from the page cache.
        assertTrue(new MemberCutAction(page("b5cut1"), m, f.dimId, f.viewId, new Long[]{m + 11}).doAction().isSuccess());
        ThreadCache.clear();
        assertTrue(new MemberPasteAction(page("b5cut1"), m, f.dimId, f.viewId, new Long[]{m + 14}).doAction().isSuccess());
        assertEquals("D9540010000!B!A!A2", row(m + 13).getString("longnumber"));
        assertEquals(4, row(m + 13).getInt("level"));
        assertEquals(m + 14, row(m + 11).getLong("parent"));
        assertFalse(row(m + 14).getBoolean("isleaf"));
        assertNull(page("b5cut1").getPageCache().get("cutMemberIds"));
    }

    @Test
    public void pasteRulesRefuseWithTheirMessages() {
        long m = 9540020000L;
        MemberFixture f = tree(m);
        // A paste with nothing cut on its page fails with a message.
        assertEquals("未获取到剪切的成员，请先剪切成员。",
                new MemberPasteAction(page("b5cut2"), m, f.dimId, f.viewId, new Long[]{m + 14}).doAction().getMessage());
        // The root is a preset member, so cutting it fails with an error naming its number.
        EpbsOperationResult preset = new MemberCutAction(page("b5cut2"), m, f.dimId, f.viewId, new Long[]{f.rootId}).doAction();
        assertFalse(preset.isSuccess());
        assertEquals("D9540020000：不允许剪切预置成员。", preset.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(new MemberCutAction(page("b5cut2"), m, f.dimId, f.viewId, new Long[]{m + 11}).doAction().isSuccess());
        ThreadCache.clear();
        // Pasting A under its own child A1 would make A its own ancestor; the message names the
        // long number the move would produce.
        assertEquals("粘贴后，长编码为“D9540020000!A!A1!A”的成员存在循环引用。",
                new MemberPasteAction(page("b5cut2"), m, f.dimId, f.viewId, new Long[]{m + 12}).doAction().getMessage());
    }

    @Test
    public void deleteRemovesTheSubtreeUnlessAMemberBelowIsReferenced() {
        long m = 9540030000L;
        MemberFixture f = tree(m);
        // A business model with a field on this dimension whose view entry points at B makes B a
        // referenced member; hasRef reports it with a message naming the model and the field.
        sql("insert into t_epbs_bizmodel(fid, fnumber, fname, fmodelid) values (?, 'BM', 'Report', ?)", m + 30, m);
        sql("insert into t_epbs_relationmodelentity(fid, fnumber, fname, fmodelid, fbizmodelid, fdimensionid) values (?, 'f1', 'Field', ?, ?, ?)", m + 31, m, m + 30, f.dimId);
        sql("insert into t_epbs_relationmodelview(fentryid, fid, fseq, fviewid, fmemberid) values (?, ?, 0, ?, ?)", m + 32, m + 31, f.viewId, m + 14);
        assertEquals("【模型引用】“BM Report”的字段“f1 Field”",
                MemberRefHelper.getInstance(m, f.dimId, true).hasRef(new java.util.ArrayList<>(Collections.singletonList(m + 14))).getHasRefList().get(0).getBizMsg());
        // Root and B together give two errors, one for the preset root and one for the referenced
        // B.
        EpbsOperationResult refused = new MemberDeleteAction(page("b5del3"), m, f.dimId, f.viewId, new Long[]{f.rootId, m + 14}).doAction();
        assertFalse(refused.isSuccess());
        assertEquals(2, refused.getAllErrorOrValidateInfo().size());
        ThreadCache.clear();
        // Deleting A removes its children too, from the tree table and from the base table (A2's
        // base id is m+113), while B stays.
        assertTrue(new MemberDeleteAction(page("b5del3"), m, f.dimId, f.viewId, new Long[]{m + 11}).doAction().isSuccess());
        assertNull(row(m + 12));
        assertFalse(QueryServiceHelper.exists("epbs_memberofcustom", new QFilter("id", "=", m + 113).toArray()));
        assertTrue(row(m + 14) != null);
    }

    @Test
    public void aMemberWhoseShareIsReferencedIsNotDeleted() {
        long m = 9540040000L;
        MemberFixture f = tree(m);
        // Adds a shared copy of B under A (id m+15, ref type 1, refmember m+14) and references
        // only the copy; deleting B is still refused and both rows remain.
        sql("insert into t_epbs_structofcustom(fid, fnumber, fname, flongnumber, flevel, fdseq, fisleaf, fenable, fstoragetype, faggoprt, freftype, "
                + "frefmember, fmodelid, fdimensionid, fparentid, fviewid, fviewgpid, fmemberid, fsourcetype) values (?, 'B', 'B', ?, 3, 3, true, '1', '3', '1', '1', ?, ?, ?, ?, ?, ?, ?, '3')",
                m + 15, "D" + m + "!A!B", m + 14, m, f.dimId, m + 11, f.viewId, f.viewGpId, m + 114);
        sql("insert into t_epbs_bizmodel(fid, fnumber, fname, fmodelid) values (?, 'BM', 'Report', ?)", m + 30, m);
        sql("insert into t_epbs_relationmodelentity(fid, fnumber, fname, fmodelid, fbizmodelid, fdimensionid) values (?, 'f1', 'Field', ?, ?, ?)", m + 31, m, m + 30, f.dimId);
        sql("insert into t_epbs_relationmodelview(fentryid, fid, fseq, fviewid, fmemberid) values (?, ?, 0, ?, ?)", m + 32, m + 31, f.viewId, m + 15);
        assertFalse(new MemberDeleteAction(page("b5del4"), m, f.dimId, f.viewId, new Long[]{m + 14}).doAction().isSuccess());
        assertTrue(row(m + 14) != null && row(m + 15) != null);
    }
}
