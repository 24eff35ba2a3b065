/*
 * Builds relation model 8600 with a real data table, registers preset fields for its data model,
 * and drives RuleJobProcessor with a one-job JSON graph built by process. The first test runs an
 * INSERT and then an UPDATE on that table and reads rows back by account. The second calls
 * RuleJobDataServiceHelper.insertData directly. Both tests share the table but touch different
 * accounts (A3, A2 and A0 against A9), so neither relies on the other's rows.
 */
package kd.epm.epbs.business.rules.computing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.rules.RuleFixture;
import kd.epm.epbs.business.rules.enums.RuleJobUpdateTypeEnum;
import kd.epm.epbs.business.rules.exception.RuleException;

/**
 * Rule compute-job graphs on the relation model RM8600's data model (see RuleFixture.relation):
 * an insert job derives new A3 rows from A1, an update job rewrites A2 from A1; the output insert.
 */
public class RuleJobProcessorTest {
    private static final long M = 8600;
    private static String table;
    private static long dm;

    @BeforeClass
    public static void setUp() {
        RuleFixture.model(M);
        table = RuleFixture.relation(M);
        dm = RuleFixture.dataModel(M);
        // Preset fields of data model dm: fentity and faccount are primary and unique, famount is
        // decimal, plus fid and fsourcetype; a data model id without such rows is refused, as the
        // second test expects.
        RuleFixture.sql("insert into t_epdm_dm_preset(fid, fmainmodel, ffield, fdatatype, fisprimary, fisunique) values (?, ?, 'fentity', 'text', true, true),"
                + " (?, ?, 'faccount', 'text', true, true), (?, ?, 'famount', 'decimal', false, false), (?, ?, 'fid', 'long', false, false),"
                + " (?, ?, 'fsourcetype', 'text', false, false)", M + 191, dm, M + 192, dm, M + 193, dm, M + 194, dm, M + 195, dm);
    }

    /**
     * The job reads func(MODEL@dm, faccount@A1, famount), applies express with ? as each value and
     * targets faccount@target. For INSERT the update clause still reads A1, so new rows are added
     * under target; for UPDATE it names target, so existing target rows are rewritten. withModel
     * false drops model and bizModel from the JSON.
     */
    private static EPDMComputeResponse process(RuleJobUpdateTypeEnum type, String target, String express, boolean withModel) {
        String json = "{\"jobs\":[{\"type\":\"MODEL\",\"updateType\":\"UPDATE\",\"dims\":[\"fentity\",\"faccount\"],\"metrics\":[\"famount\"],"
                + "\"cols\":[\"fentity\",\"faccount\",\"famount\"],\"insertTarget\":[\"faccount@" + target + "\"],"
                + (withModel ? "\"model\":" + M + ",\"bizModel\":" + (M + 9) + "," : "") + "\"express\":\"" + express + "\","
                + "\"update\":\"func(MODEL@" + dm + ", faccount@" + (type == RuleJobUpdateTypeEnum.INSERT ? "A1" : target) + ", famount)\","
                + "\"params\":[{\"express\":\"func(MODEL@" + dm + ", faccount@A1, famount)\"}],\"config\":{\"title\":\"t\",\"partitions\":2}}]}";
        // type.getType() selects the processor; the request carries the JSON, mode SINGLE and app
        // epbs.
        return RuleJobProcessor.getInstance(type.getType(), new EPDMComputeRequest(json, "SINGLE", null, "epbs")).process();
    }

    /**
     * Lists entity=amount pairs of one account in entity order, stripping trailing zeros so 20.00
     * prints as 20; answers empty text when no row matches.
     */
    private static String rows(String account) {
        return DB.query(DBRoute.basedata, "select fentity, famount from " + table + " where faccount = ? order by fentity", new Object[]{account}, rs -> {
            StringJoiner j = new StringJoiner(",");
            while (rs.next()) {
                j.add(rs.getString(1) + "=" + rs.getBigDecimal(2).stripTrailingZeros().toPlainString());
            }
            return j.toString();
        });
    }

    @Test
    public void insertJobDerivesRowsAndUpdateJobRewritesThem() {
        // A1 holds E1 10 and E2 30, so ? * 2 adds A3 rows E1=20 and E2=60.
        EPDMComputeResponse inserted = process(RuleJobUpdateTypeEnum.INSERT, "A3", "? * 2", true);
        assertTrue(inserted.getMessage(), inserted.isSuccess());
        assertEquals("E1=20,E2=60", rows("A3"));
        // A2 rows E1 20 and E2 5 become A1 * 3, i.e. 30 and 90, so the values come from A1, not
        // the old A2.
        EPDMComputeResponse updated = process(RuleJobUpdateTypeEnum.UPDATE, "A2", "? * 3", true);
        assertTrue(updated.getMessage(), updated.isSuccess());
        assertEquals("E1=30,E2=90", rows("A2"));
        // Without model ids the job fails with this message and writes nothing, so A0 stays empty.
        assertEquals("体系ID不能为空。", process(RuleJobUpdateTypeEnum.INSERT, "A0", "? * 2", false).getMessage());
        assertEquals("", rows("A0"));
    }

    @Test
    public void insertStampsOneSourceTypeOnTheRows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Two rows, fid 11 and 12, entity E11 and E12, account A9, with no amount or source type
        // set.
        for (long id = 11; id <= 12; id++) {
            Map<String, Object> row = new HashMap<>();
            row.put("fid", id);
            row.put("fentity", "E" + id);
            row.put("faccount", "A9");
            rows.add(row);
        }
        // insertData answers the number of rows written; the count then shows that the A9 rows
        // received one and the same non-null fsourcetype.
        assertEquals(2, RuleJobDataServiceHelper.insertData(dm, table, rows));
        assertEquals(1L, (long) DB.query(DBRoute.basedata, "select count(distinct fsourcetype) from " + table + " where faccount = 'A9' and fsourcetype is not null",
                new Object[0], rs -> rs.next() ? rs.getLong(1) : 0L));
        // Empty input writes nothing and answers 0.
        assertEquals(0, RuleJobDataServiceHelper.insertData(dm, table, Collections.emptyList()));
        // A data model id with no preset fields must raise RuleException with this message;
        // reaching the end without it fails the test.
        try {
            RuleJobDataServiceHelper.insertData(M + 199, table, rows);
        } catch (RuleException e) {
            assertEquals("模型" + (M + 199) + "无法查询到字段", e.getMessage());
            return;
        }
        throw new AssertionError();
    }
}
