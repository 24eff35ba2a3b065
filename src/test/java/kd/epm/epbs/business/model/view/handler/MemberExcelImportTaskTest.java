/*
 * Tests the member Excel import task with workbooks built by MemberFixture.xlsx. Valid rows are
 * saved under their parents with long numbers, parent links and consecutive places, and entity
 * columns such as isinnerorg are read. Rows that break member rules come back as messages keyed by
 * row number, while the valid rows in the same file are still saved. A share row creates a member
 * that refers to its source. importFile runs the task and returns the row messages, and member
 * finds a member by number, leaving out shares.
 */
package kd.epm.epbs.business.model.view.handler;

import static kd.epm.epbs.business.model.MemberFixture.KEYS;
import static kd.epm.epbs.business.model.MemberFixture.xlsx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.EntityFixture;
import kd.epm.epbs.business.model.MemberFixture;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class MemberExcelImportTaskTest {

    @Before
    public void newRequest() {
        ThreadCache.clear();
    }

    /** Runs the import task on the file and returns the row messages of its workbook. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> importFile(MemberFixture f, boolean isAddNew, String url) {
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", f.model);
        params.put("dimensionId", f.dimId);
        params.put("viewId", f.viewId);
        params.put("isAddNew", isAddNew);
        params.put("excelUrlList", Collections.singletonList(url));
        MemberExcelImportTask task = new MemberExcelImportTask();
        task.execute(RequestContext.get(), params);
        Map<String, Object> result = (Map<String, Object>) ((Map<String, Object>) task.getCustomData().get(0)).get("result");
        // The task's top-level error must be absent; if it is set, its text becomes the failure
        // message.
        assertNull(String.valueOf(result.get("error")), result.get("error"));
        // The row messages come back serialized; entry 0 of the resulting map holds the messages
        // checked here.
        Map<Integer, ValidResult<String>> valid = (Map<Integer, ValidResult<String>>) ObjectSerialUtil.deSerializedBytes((String) result.get("validResultMap"));
        return valid.get(0).getValidResultMap();
    }

    private static DynamicObject member(MemberFixture f, String number) {
        // refmember 0 keeps the member itself and leaves out share rows that refer to another
        // member.
        return QueryServiceHelper.queryOne("epbs_structofcustom", "id,longnumber,level,dseq,isleaf,parent,refmember,member",
                new QFilter("dimension", "=", f.dimId).and("number", "=", number).and("refmember", "=", 0L).toArray());
    }

    @Test
    public void importSavesMembersUnderTheirParentsAndRejectsAnEmptyNumber() throws Exception {
        MemberFixture f = new MemberFixture(9530010000L);
        // Each row gives cells in the order of KEYS, separated by "|"; "A11|East|A1" is number
        // A11, name East and parent A1.
        Map<String, String> errors = importFile(f, true, xlsx("b5import1.xlsx", KEYS,
                "A1|Sales", "A11|East|A1", "A12|West|A1", "|No number"));
        // Message keys are the data row's position plus 3, so the fourth row, which has no number,
        // is reported as "7".
        assertEquals(Collections.singletonMap("7", "编码为空，或不是文本内容。"), errors);
        DynamicObject a1 = member(f, "A1");
        assertEquals(f.rootId, a1.getLong("parent"));
        // A1 has children from the same file, so it is no longer a leaf.
        assertFalse(a1.getBoolean("isleaf"));
        // The long number joins the ancestors with "!", from the dimension root D9530010000 down
        // to A12.
        assertEquals("D9530010000!A1!A12", member(f, "A12").getString("longnumber"));
        assertEquals(a1.getLong("id"), member(f, "A12").getLong("parent"));
        // siblings get consecutive places
        assertEquals(member(f, "A11").getInt("dseq") + 1, member(f, "A12").getInt("dseq"));
        // the member log is written in the background
        int logs = 0;
        // Waits up to 100 polls of 50 ms each for three log rows, as many as the members saved.
        for (int i = 0; i < 100 && logs < 3; i++) {
            Thread.sleep(50);
            logs = QueryServiceHelper.query("epbs_member_log", "id", new QFilter("modelNumber", "=", "M9530010000").toArray()).size();
        }
        assertEquals(3, logs);
    }

    @Test
    public void entityMembersAreImported() throws Exception {
        EntityFixture f = new EntityFixture(9530030000L);
        MemberFixture.sql("update t_epbs_struct_view set fisconsolidation = false where fid = ?", f.viewGpId);
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", f.model);
        params.put("dimensionId", f.dimId);
        params.put("viewId", f.viewId);
        params.put("isAddNew", true);
        // Only E5 fills a cell beyond the shared columns, and only E5 is expected to come out with
        // isinnerorg true.
        params.put("excelUrlList", Collections.singletonList(xlsx("b3entity.xlsx", KEYS + ",isinnerorg,defcurrency,bizchangerds",
                "E5|Five|Entity|||||||||||(1)", "E6|Six|Entity")));
        new MemberExcelImportTask().execute(RequestContext.get(), params);
        assertEquals("E5 true, E6 false", QueryServiceHelper.query("epbs_structofentity", "number,isinnerorg",
                new QFilter("view", "=", f.viewId).and("number", "in", java.util.Arrays.asList("E5", "E6")).toArray(), "number").stream()
                .map(o -> o.getString("number") + " " + o.getBoolean("isinnerorg")).collect(java.util.stream.Collectors.joining(", ")));
    }

    @Test
    public void rowsBreakingTheMemberRulesAreRejectedAndSharesReferToTheirSource() throws Exception {
        MemberFixture f = new MemberFixture(9530020000L);
        // Builds B1, not a leaf, with the leaf B11 under it, so the file can share B11 and add
        // children to B1.
        f.member(9530020011L, "B1", f.rootId, 2, "D9530020000!B1", false);
        f.member(9530020012L, "B11", 9530020011L, 3, "D9530020000!B1!B11", true);
        // With keys at row position plus 3: B11 shared to the root passes, and B99 (5) is a share
        // of a missing member. all (6) is a reserved word, B12 (7) has a long number that doesn't
        // end in its parent's, B13 (8) names no existing parent, and B14 passes.
        Map<String, String> errors = importFile(f, true, xlsx("b5import2.xlsx", KEYS,
                "B11|East|D9530020000|||||(1)", "B99|Ghost|D9530020000|||||(1)", "all|Reserved|B1",
                "B12|West|B1|D9530020000!B12", "B13|North|NoSuchParent", "B14|South|B1"));
        assertEquals("成员“B99”不存在，无法新增共享。", errors.get("5"));
        assertEquals("all为保留字，不允许使用。", errors.get("6"));
        assertEquals("长编码与上级编码不匹配，长编码末尾应是B1!B12。", errors.get("7"));
        assertEquals("上级不存在或者上级是共享成员。", errors.get("8"));
        // Exactly four messages, so the B11 share and B14 are accepted.
        assertEquals(4, errors.size());
        DynamicObject share = QueryServiceHelper.queryOne("epbs_structofcustom", "longnumber,refmember,member,isleaf",
                new QFilter("dimension", "=", f.dimId).and("refmember", "=", 9530020012L).toArray());
        // The share sits under the root as D9530020000!B11, and its member value is expected to be
        // 9530020112, which is B11's id plus 100.
        assertEquals("D9530020000!B11", share.getString("longnumber"));
        assertEquals(9530020112L, share.getLong("member"));
        assertTrue(member(f, "B14") != null);
        // B12 was rejected, so no member B12 was saved.
        assertNull(member(f, "B12"));
    }
}
