/*
 * Runs union-model tasks of the data engine against real tables. A task's JSON plan reads an input
 * table, fills fyear from the task's variable, sums amounts by org and year, and writes the result
 * to a data model after clearing the target rows for that year. startTaskJob runs a plan directly
 * and records run status both on the task and on a monitor row. DataEngineTask picks due tasks by
 * their schedule fields, runs them on a pool and deletes old monitor rows. needRun is checked
 * field by field for literals, lists, steps and wildcards.
 */
package kd.epm.epbs.business.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskActEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;

/**
 * A union-model task's plan (its variables filled in by the data-model application) clears the
 * target rows of its variables and writes the new ones; the schedule match of the tasks and the
 * data engine task that starts the due ones.
 */
public class DataEngineTaskHelperTest {

    static final long MODEL = 8_810_000_001L;

    static final long TASK = 8_810_000_101L;

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /**
     * Returns rows as "org,year,amount", ordered by year then org, with trailing zeros stripped so
     * that 150.50 reads 150.5.
     */
    static List<String> rows(String table) {
        return DB.query(DBRoute.basedata, "select forg, fyear, famount from " + table + " order by fyear, forg", null, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1) + "," + rs.getString(2) + "," + rs.getBigDecimal(3).stripTrailingZeros().toPlainString());
            }
            return l;
        });
    }

    /** The input and target tables of a union model and a task plan writing the target: the input summed by org, in the year of the task's variable. */
    static String union(String table, long model) {
        // Input A has 100 and 50.5 and B has 30, so the sums by org are A 150.5 and B 30.
        sql("create table " + table + "_in(forg varchar(20), famount decimal(18,2))");
        sql("insert into " + table + "_in values ('A',100),('A',50.5),('B',30)");
        sql("create table " + table + "(fid bigint, forg varchar(20), fyear varchar(10), famount decimal(18,2))");
        // The target already holds A 2024 = 999, which a 2024 run must replace, and A 2023 = 11,
        // which it must keep.
        sql("insert into " + table + " values (1,'A','2024',999),(2,'A','2023',11)");
        // The model number is the table name minus its first two characters, so t_dej_um becomes
        // dej_um.
        sql("insert into t_epdm_datamodel(fid, fnumber, ftable) values (?, ?, ?)", model, table.substring(2), table);
        sql("insert into t_epdm_dm_preset(fid, fmainmodel, ffield, fdatatype) values (?, ?, 'forg', 'text'), (?, ?, 'fyear', 'text'), (?, ?, 'famount', 'decimal')",
                model + 11, model, model + 12, model, model + 13, model);
        String meta = "[{\"name\":\"forg\",\"alias\":\"forg\",\"type\":\"StringType\"},{\"name\":\"fyear\",\"alias\":\"fyear\",\"type\":\"StringType\"},{\"name\":\"famount\",\"alias\":\"famount\",\"type\":\"BigDecimalType\"}]";
        // Plan: source "in" reads the input table, M1 adds fyear from the ${fyear} variable, R1
        // sums famount grouped by org and year, and output "o" writes the result to the model.
        return "{\"input\":{\"sources\":[{\"number\":\"in\",\"type\":\"DB\",\"params\":{\"route\":\"epbs\",\"sql\":\"select forg, famount from " + table + "_in\"},"
                + "\"rowMeta\":[{\"name\":\"forg\",\"alias\":\"forg\",\"type\":\"StringType\"},{\"name\":\"famount\",\"alias\":\"famount\",\"type\":\"BigDecimalType\"}]}]},"
                + "\"transfers\":[{\"number\":\"M1\",\"type\":\"MAP\",\"func\":\"CONCAT\",\"parent\":[\"in\"],\"express\":{\"alias\":\"fyear\",\"params\":[{\"value\":\"${fyear}\",\"type\":\"StringType\"}]},"
                + "\"rowMeta\":[{\"name\":\"forg\",\"alias\":\"forg\",\"type\":\"StringType\"},{\"name\":\"famount\",\"alias\":\"famount\",\"type\":\"BigDecimalType\"},{\"name\":\"fyear\",\"alias\":\"fyear\",\"type\":\"StringType\"}]},"
                + "{\"number\":\"R1\",\"type\":\"REDUCE\",\"func\":\"SYSSUM\",\"parent\":[\"M1\"],\"express\":{\"groupby\":[\"forg\",\"fyear\"],\"params\":[{\"field\":\"famount\",\"type\":\"BigDecimalType\"}]},\"rowMeta\":" + meta + "}],"
                + "\"outputs\":[{\"number\":\"o\",\"type\":\"DATA_MODEL\",\"parent\":\"R1\",\"params\":{\"model\":\"" + model + "\"},\"rowMeta\":" + meta + "}]}";
    }

    @Test
    public void taskClearsItsVariablesRowsAndWritesTheModel() {
        String content = union("t_dej_um", MODEL);
        // fvarcfg sets fyear to 2024, the value substituted for ${fyear} in the plan.
        sql("insert into t_epdm_undm_task(fid, fnumber, fcontent, fvarcfg, ftype, fact, fdepstatus, frunstatus, flinkmodelid) values (?, 'DEJ01', ?, '{\"fyear\":\"2024\"}', '2', '1', '1', '0', ?)",
                TASK, content, MODEL);

        DataEngineTaskHelper.startTaskJob(TASK, content, "{\"fyear\":\"2024\"}", EpdmUndmTaskActEnum.SCHEDULE, StorageTypeEnum.increment);
        // A 2024 = 999 is gone and replaced by the sum 150.5, B 2024 = 30 is added, and the 2023
        // row survives.
        assertEquals(java.util.Arrays.asList("A,2023,11", "A,2024,150.5", "B,2024,30"), rows("t_dej_um"));
        // a scheduled task goes back to waiting; its monitor row says it finished
        assertEquals("0", DB.query(DBRoute.basedata, "select frunstatus from t_epdm_undm_task where fid = ?", new Object[]{TASK}, rs -> rs.next() ? rs.getString(1) : null));
        // The task itself is back at 0, while its monitor row shows 2 for a finished run.
        assertEquals("2", DB.query(DBRoute.basedata, "select frunstatus from t_epdm_undm_tkmonitor where ftask_id = ?", new Object[]{TASK}, rs -> rs.next() ? rs.getString(1) : null));

        // a variable without a value fails the conversion before any row is touched
        sql("update t_epdm_undm_task set frunstatus = '1' where fid = ?", TASK);
        // With no fyear value the conversion fails, the task returns from 1 to 0, and the three
        // target rows stay as they were.
        DataEngineTaskHelper.startTaskJob(TASK, content, "{}", EpdmUndmTaskActEnum.SCHEDULE, StorageTypeEnum.increment);
        assertEquals("0", DB.query(DBRoute.basedata, "select frunstatus from t_epdm_undm_task where fid = ?", new Object[]{TASK}, rs -> rs.next() ? rs.getString(1) : null));
        assertEquals(3, rows("t_dej_um").size());
    }

    @Test
    public void dataEngineTaskRunsTheDueTasksAndDropsOldMonitors() throws Exception {
        long model = MODEL + 1000;
        String content = union("t_dej_sch", model);
        // DUE has wildcards in every field, while NOTDUE asks for minute 61, which no clock
        // reading matches.
        sql("insert into t_epdm_undm_task(fid, fnumber, fcontent, fvarcfg, ftype, fact, fdepstatus, frunstatus, flinkmodelid, fmonth, fweek, fday, fhour, fminute)"
                + " values (?, 'DUE', ?, '{\"fyear\":\"2024\"}', '2', '1', '1', '0', ?, '*', '?', '*', '*', '*'),"
                + " (?, 'NOTDUE', ?, '{\"fyear\":\"2023\"}', '2', '1', '1', '0', ?, '*', '?', '*', '*', '61')",
                TASK + 1000, content, model, TASK + 1001, content, model);
        // OLD was created 101 days ago and NEW just now; only OLD is expected to be deleted.
        sql("insert into t_epdm_undm_tkmonitor(fid, ftask_id, fnumber, fcreatetime) values (?, ?, 'OLD', DATEADD('DAY', -101, CURRENT_TIMESTAMP)), (?, ?, 'NEW', CURRENT_TIMESTAMP)",
                TASK + 1100, TASK + 1000, TASK + 1101, TASK + 1000);

        // The monitor cleanup is finished when execute returns, but the due task runs on a pool
        // and is awaited below.
        new DataEngineTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(java.util.Arrays.asList("NEW"), DB.query(DBRoute.basedata, "select fnumber from t_epdm_undm_tkmonitor where fnumber in ('OLD', 'NEW')", null, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            return l;
        }));
        // the due task runs on the pool: wait for its monitor row to end
        for (int i = 0; i < 100 && !"2".equals(DB.query(DBRoute.basedata, "select frunstatus from t_epdm_undm_tkmonitor where ftask_id = ? and fnumber not in ('OLD', 'NEW')",
                new Object[]{TASK + 1000}, rs -> rs.next() ? rs.getString(1) : null)); i++) {
            Thread.sleep(100);
        }
        // Had NOTDUE run, its 2023 sums would have replaced A 2023 = 11; only DUE's 2024 rows
        // appear.
        assertEquals(java.util.Arrays.asList("A,2023,11", "A,2024,150.5", "B,2024,30"), rows("t_dej_sch"));
    }

    @Test
    public void scheduleFieldsMatchLiteralsListsStepsAndWildcards() {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_undm_task");
        task.set("month", "*");
        task.set("week", "?");
        // A comma list: day 1 or day 15 matches.
        task.set("day", "1,15");
        // A step value: here hour 12 matches and hour 13 does not.
        task.set("hour", "/6");
        task.set("minute", "30");
        // Arguments are given as month, week, day, hour, minute, in the order the fields are set
        // above.
        assertTrue(DataEngineTaskHelper.needRun(task, "7", "3", "15", "12", "30"));
        assertFalse(DataEngineTaskHelper.needRun(task, "7", "3", "16", "12", "30"));
        assertFalse(DataEngineTaskHelper.needRun(task, "7", "3", "1", "13", "30"));
        assertFalse(DataEngineTaskHelper.needRun(task, "7", "3", "1", "12", "31"));
        // With the minute field null the task is not due, even though every other field matches.
        task.set("minute", null);
        assertFalse(DataEngineTaskHelper.needRun(task, "7", "3", "1", "12", "30"));
    }
}
