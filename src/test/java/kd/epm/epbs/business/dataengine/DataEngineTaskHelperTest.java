package kd.epm.epbs.business.dataengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskActEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;

/**
 * C1: a union-model task's plan (its variables filled in by the data-model application) clears the
 * target rows of its variables and writes the new ones; the schedule match of the tasks.
 */
public class DataEngineTaskHelperTest {

    static final long MODEL = 8_810_000_001L;

    static final long TASK = 8_810_000_101L;

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    static List<String> rows() {
        return DB.query(DBRoute.basedata, "select forg, fyear, famount from t_dej_um order by fyear, forg", null, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1) + "," + rs.getString(2) + "," + rs.getBigDecimal(3).stripTrailingZeros().toPlainString());
            }
            return l;
        });
    }

    @Test
    public void taskClearsItsVariablesRowsAndWritesTheModel() {
        sql("create table t_dej_um_in(forg varchar(20), famount decimal(18,2))");
        sql("insert into t_dej_um_in values ('A',100),('A',50.5),('B',30)");
        sql("create table t_dej_um(fid bigint, forg varchar(20), fyear varchar(10), famount decimal(18,2))");
        sql("insert into t_dej_um values (1,'A','2024',999),(2,'A','2023',11)");
        sql("insert into t_epdm_datamodel(fid, fnumber, ftable) values (?, 'dej_um', 't_dej_um')", MODEL);
        sql("insert into t_epdm_dm_preset(fid, fmainmodel, ffield, fdatatype) values (?, ?, 'forg', 'text'), (?, ?, 'fyear', 'text'), (?, ?, 'famount', 'decimal')",
                MODEL + 11, MODEL, MODEL + 12, MODEL, MODEL + 13, MODEL);
        String meta = "[{\"name\":\"forg\",\"alias\":\"forg\",\"type\":\"StringType\"},{\"name\":\"fyear\",\"alias\":\"fyear\",\"type\":\"StringType\"},{\"name\":\"famount\",\"alias\":\"famount\",\"type\":\"BigDecimalType\"}]";
        String content = "{\"input\":{\"sources\":[{\"number\":\"in\",\"type\":\"DB\",\"params\":{\"route\":\"epbs\",\"sql\":\"select forg, famount from t_dej_um_in\"},"
                + "\"rowMeta\":[{\"name\":\"forg\",\"alias\":\"forg\",\"type\":\"StringType\"},{\"name\":\"famount\",\"alias\":\"famount\",\"type\":\"BigDecimalType\"}]}]},"
                + "\"transfers\":[{\"number\":\"M1\",\"type\":\"MAP\",\"func\":\"CONCAT\",\"parent\":[\"in\"],\"express\":{\"alias\":\"fyear\",\"params\":[{\"value\":\"${fyear}\",\"type\":\"StringType\"}]},"
                + "\"rowMeta\":[{\"name\":\"forg\",\"alias\":\"forg\",\"type\":\"StringType\"},{\"name\":\"famount\",\"alias\":\"famount\",\"type\":\"BigDecimalType\"},{\"name\":\"fyear\",\"alias\":\"fyear\",\"type\":\"StringType\"}]},"
                + "{\"number\":\"R1\",\"type\":\"REDUCE\",\"func\":\"SYSSUM\",\"parent\":[\"M1\"],\"express\":{\"groupby\":[\"forg\",\"fyear\"],\"params\":[{\"field\":\"famount\",\"type\":\"BigDecimalType\"}]},\"rowMeta\":" + meta + "}],"
                + "\"outputs\":[{\"number\":\"o\",\"type\":\"DATA_MODEL\",\"parent\":\"R1\",\"params\":{\"model\":\"" + MODEL + "\"},\"rowMeta\":" + meta + "}]}";
        sql("insert into t_epdm_undm_task(fid, fnumber, fcontent, fvarcfg, ftype, fact, fdepstatus, frunstatus, flinkmodelid) values (?, 'DEJ01', ?, '{\"fyear\":\"2024\"}', '2', '1', '1', '0', ?)",
                TASK, content, MODEL);

        DataEngineTaskHelper.startTaskJob(TASK, content, "{\"fyear\":\"2024\"}", EpdmUndmTaskActEnum.SCHEDULE, StorageTypeEnum.increment);
        assertEquals(java.util.Arrays.asList("A,2023,11", "A,2024,150.5", "B,2024,30"), rows());
        // a scheduled task goes back to waiting; its monitor row says it finished
        assertEquals("0", DB.query(DBRoute.basedata, "select frunstatus from t_epdm_undm_task where fid = ?", new Object[]{TASK}, rs -> rs.next() ? rs.getString(1) : null));
        assertEquals("2", DB.query(DBRoute.basedata, "select frunstatus from t_epdm_undm_tkmonitor where ftask_id = ?", new Object[]{TASK}, rs -> rs.next() ? rs.getString(1) : null));

        // a variable without a value fails the conversion before any row is touched
        sql("update t_epdm_undm_task set frunstatus = '1' where fid = ?", TASK);
        DataEngineTaskHelper.startTaskJob(TASK, content, "{}", EpdmUndmTaskActEnum.SCHEDULE, StorageTypeEnum.increment);
        assertEquals("0", DB.query(DBRoute.basedata, "select frunstatus from t_epdm_undm_task where fid = ?", new Object[]{TASK}, rs -> rs.next() ? rs.getString(1) : null));
        assertEquals(3, rows().size());
    }

    @Test
    public void scheduleFieldsMatchLiteralsListsStepsAndWildcards() {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("epdm_undm_task");
        task.set("month", "*");
        task.set("week", "?");
        task.set("day", "1,15");
        task.set("hour", "/6");
        task.set("minute", "30");
        assertTrue(DataEngineTaskHelper.needRun(task, "7", "3", "15", "12", "30"));
        assertFalse(DataEngineTaskHelper.needRun(task, "7", "3", "16", "12", "30"));
        assertFalse(DataEngineTaskHelper.needRun(task, "7", "3", "1", "13", "30"));
        assertFalse(DataEngineTaskHelper.needRun(task, "7", "3", "1", "12", "31"));
        task.set("minute", null);
        assertFalse(DataEngineTaskHelper.needRun(task, "7", "3", "1", "12", "30"));
    }
}
