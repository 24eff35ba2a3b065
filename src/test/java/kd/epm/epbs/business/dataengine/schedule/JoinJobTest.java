/*
 * Runs a JOIN job plan over a sales table and a budget table held in a separate in-memory H2
 * database. The plan maps, filters, sums by group and joins the two, then writes the result both
 * to a table and to a data set. `plan` builds the JSON, taking the reduce function and an extra
 * transfer as variables. The tests derive their variants from it by string replacement. `run`
 * plants the plan, reads data-set output out2 and returns sorted comma-joined rows. The tests
 * check the joined sums under three aggregate functions, the exact message for each plan mistake,
 * an output meta that starts with the environment field, and a JDBC source whose database has no
 * setting.
 */
package kd.epm.epbs.business.dataengine.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;

/**
 * A JOIN plan reads a DB input and a JDBC input (a database the plan names, reached through its
 * setting), maps, filters, sums by group, joins and writes the output table; the operator families
 * and the plan checks it rests on.
 */
public class JoinJobTest {

    /**
     * Every table the plans read or write through the platform is created on the basedata route.
     */
    static void sql(String sql) {
        DB.execute(DBRoute.basedata, sql);
    }

    @BeforeClass
    public static void tables() throws Exception {
        sql("create table t_dej_sales(fid bigint primary key, forg varchar(20), famount decimal(18,2))");
        sql("insert into t_dej_sales values (1,'A',100),(2,'A',50.5),(3,'B',30),(4,'B',-5),(5,'C',70),(6,'A',0)");
        sql("create table t_dej_result(forg varchar(20), fname varchar(40), famount decimal(18,2), fbudget decimal(18,2))");
        // Maps the database name "dejbudget", which the JDBC source's config names, to its H2 URL.
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // the tables are still there when the plan connects.
        System.setProperty("epbs.jdbc.dejbudget", "jdbc:h2:mem:dejbudget;DB_CLOSE_DELAY=-1");
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:dejbudget;DB_CLOSE_DELAY=-1", "sa", "");
             Statement st = c.createStatement()) {
            st.execute("create table t_budget(forg varchar(20), fbudget decimal(18,2))");
            // D's budget of 10 fails the B1 filter (above 15), and D has no sales in any case. B's
            // 20 passes.
            st.execute("insert into t_budget values ('A',200),('B',20),('C',60),('D',10)");
        }
    }

    /**
     * Turns "name:Kind" into a field whose alias equals its name and whose type is Kind plus
     * "Type". For example, "fid:Long" gives type "LongType".
     */
    static String meta(String... fields) {
        List<String> list = new ArrayList<>();
        for (String f : fields) {
            String[] p = f.split(":");
            list.add("{\"name\":\"" + p[0] + "\",\"alias\":\"" + p[0] + "\",\"type\":\"" + p[1] + "Type\"}");
        }
        return "[" + String.join(",", list) + "]";
    }

    /**
     * The chain is in_sales, then M1 (fname = "ORG-" + forg), then F1 (famount > 0, which drops
     * B's -5 and A's 0), then R1 (the reduce, grouped by forg and fname). R1 is inner-joined with
     * B1 (budget > 15) on forg, and the result goes to t_dej_result and to out2. The text of
     * `extraTransfer` is placed just before J1, so it must end with a comma.
     */
    static String plan(String reduceFunc, String extraTransfer) {
        return "{\"config\":{\"title\":\"sales vs budget\"},\"input\":{\"sources\":["
                + "{\"number\":\"in_sales\",\"type\":\"DB\",\"params\":{\"route\":\"epbs\",\"sql\":\"select fid, forg, famount from t_dej_sales where fid > ?\","
                + "\"params\":[{\"type\":\"LongType\",\"value\":0}]},\"rowMeta\":" + meta("fid:Long", "forg:String", "famount:BigDecimal") + "},"
                + "{\"number\":\"in_budget\",\"type\":\"JDBC\",\"params\":{\"sql\":\"select forg, fbudget from t_budget\"},"
                + "\"config\":{\"dbType\":\"h2\",\"database\":\"dejbudget\",\"username\":\"sa\",\"passwd\":\"\"},\"rowMeta\":" + meta("forg:String", "fbudget:BigDecimal") + "}]},"
                + "\"transfers\":["
                + "{\"number\":\"M1\",\"type\":\"MAP\",\"func\":\"CONCAT\",\"parent\":[\"in_sales\"],\"express\":{\"alias\":\"fname\",\"params\":[{\"value\":\"ORG-\",\"type\":\"StringType\"},"
                + "{\"value\":\"forg\",\"type\":\"StringType\",\"ref\":\"ROWX\"}]},\"rowMeta\":" + meta("fid:Long", "forg:String", "famount:BigDecimal", "fname:String") + "},"
                + "{\"number\":\"F1\",\"type\":\"FILTER\",\"func\":\"SAMPLE\",\"parent\":[\"M1\"],\"express\":{\"condition\":\"famount > minamt\","
                + "\"params\":[{\"field\":\"minamt\",\"value\":0,\"type\":\"BigDecimalType\"}]}},"
                + "{\"number\":\"R1\",\"type\":\"REDUCE\",\"func\":\"" + reduceFunc + "\",\"parent\":[\"F1\"],\"express\":{\"groupby\":[\"forg\",\"fname\"],"
                + "\"params\":[{\"field\":\"famount\",\"value\":\"famount\",\"type\":\"BigDecimalType\",\"ref\":\"ROWX\"}]},\"rowMeta\":" + meta("forg:String", "fname:String", "famount:BigDecimal") + "},"
                + "{\"number\":\"B1\",\"type\":\"FILTER\",\"func\":\"NORMAL\",\"parent\":[\"in_budget\"],\"express\":{\"condition\":\"fbudget > ?\",\"params\":[{\"value\":15,\"type\":\"BigDecimalType\"}]}},"
                + extraTransfer
                + "{\"number\":\"J1\",\"type\":\"JOIN\",\"func\":\"INNER\",\"express\":{\"numbers\":{\"left\":\"R1\",\"right\":\"B1\"},\"on\":[{\"left\":\"forg\",\"right\":\"forg\"}],\"selectType\":\"SYS\"},"
                + "\"rowMeta\":" + meta("forg:String", "fname:String", "famount:BigDecimal", "fbudget:BigDecimal") + "}],"
                + "\"outputs\":[{\"number\":\"out1\",\"type\":\"DB\",\"parent\":\"J1\",\"route\":\"epbs\",\"table\":\"t_dej_result\",\"rowMeta\":"
                + meta("forg:String", "fname:String", "famount:BigDecimal", "fbudget:BigDecimal") + "},"
                + "{\"number\":\"out2\",\"type\":\"DATASET\",\"parent\":\"J1\"}]}";
    }

    /**
     * Any names in `more` add those columns, read as strings, to the end of each row.
     */
    static List<String> run(String json, String... more) {
        JobWrapper job = JobWrapperFactory.factory(JobTypeEnum.JOIN);
        DAGForest forest = job.treePlanting(new DAGForest(), json);
        List<String> rows = new ArrayList<>();
        job.submit(forest.getTop(), (session, outputs) -> {
            try (DataSet ds = session.readDataSet(((DataSetOutput) outputs.get("out2")).getId())) {
                for (Row r : ds) {
                    rows.add(r.getString("forg") + "," + r.getString("fname") + "," + r.getBigDecimal("famount").stripTrailingZeros().toPlainString()
                            + "," + r.getBigDecimal("fbudget").stripTrailingZeros().toPlainString()
                            + java.util.Arrays.stream(more).map(f -> "," + r.getString(f)).collect(java.util.stream.Collectors.joining()));
                }
            }
        });
        rows.sort(null);
        return rows;
    }

    @Test
    public void planReadsTwoInputsMapsFiltersSumsJoinsAndWritesTheTable() {
        // A sums 100 + 50.5 = 150.5. B keeps only 30 after its -5 is filtered out, and C has 70.
        List<String> expected = java.util.Arrays.asList("A,ORG-A,150.5,200", "B,ORG-B,30,20", "C,ORG-C,70,60");
        assertEquals(expected, run(plan("SUM", "")));
        // The DB output must hold the same three sums as the data set.
        List<String> written = DB.query(DBRoute.basedata, "select forg, famount from t_dej_result order by forg", null, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1) + "=" + rs.getBigDecimal(2).stripTrailingZeros().toPlainString());
            }
            return l;
        });
        assertEquals(java.util.Arrays.asList("A=150.5", "B=30", "C=70"), written);
        // the platform's aggregate gives the same sums as the SUM reduce function
        assertEquals(expected, run(plan("SYSSUM", "")));
        // and so does the dynamic aggregate's SUM, which counts each group's first row once, beside
        // its COUNT of rows and MAX of fid
        String dyaggr = plan("DYAGGR", "").replace("\"value\":\"famount\",", "\"value\":\"famount\",\"opt\":\"SUM\",")
                .replace("\"ref\":\"ROWX\"}]},\"rowMeta\":" + meta("forg:String", "fname:String", "famount:BigDecimal"),
                        "\"ref\":\"ROWX\"},{\"field\":\"fcnt\",\"opt\":\"COUNT\",\"type\":\"LongType\"},"
                        + "{\"field\":\"fmax\",\"value\":\"fid\",\"opt\":\"MAX\",\"type\":\"LongType\",\"ref\":\"ROWX\"}]},\"rowMeta\":"
                        + meta("forg:String", "fname:String", "famount:BigDecimal", "fcnt:Long", "fmax:Long"))
                .replace("\"rowMeta\":" + meta("forg:String", "fname:String", "famount:BigDecimal", "fbudget:BigDecimal") + "}],",
                        "\"rowMeta\":" + meta("forg:String", "fname:String", "famount:BigDecimal", "fbudget:BigDecimal", "fcnt:Long", "fmax:Long") + "}],");
        // After F1, A keeps fids 1 and 2 (count 2, max 2), B keeps fid 3 and C keeps fid 5.
        assertEquals(java.util.Arrays.asList("A,ORG-A,150.5,200,2,2", "B,ORG-B,30,20,1,3", "C,ORG-C,70,60,1,5"), run(dyaggr, "fcnt", "fmax"));
    }

    @Test
    public void planMistakesGiveTheirOwnMessages() {
        // SORT is not a transfer type the engine knows.
        String sort = "{\"number\":\"S1\",\"type\":\"SORT\",\"parent\":[\"B1\"]},";
        expect(plan("SUM", sort), "不存在名称为：SORT的转换算子。");
        // a divisor read as 0.00 (A's row of 0) is refused with the DIV map's own message
        String div = "{\"number\":\"D1\",\"type\":\"MAP\",\"func\":\"DIV\",\"parent\":[\"M1\"],\"express\":{\"divs\":[{\"cons\":\"01\",\"dividend\":\"1\","
                + "\"divisor\":\"famount\",\"alias\":\"fq\"}]},\"rowMeta\":" + meta("fid:Long", "forg:String", "famount:BigDecimal", "fname:String", "fq:BigDecimal") + "},";
        // Moves F1's parent from M1 to D1, which puts D1 on the path before the filter that would
        // have dropped A's zero row.
        expect(plan("SUM", div).replace("\"parent\":[\"M1\"],\"express\":{\"condition\"", "\"parent\":[\"D1\"],\"express\":{\"condition\""), "除数不能为0。");
        expect(plan("DYSUM", ""), "暂时不支持名称为：DYSUM的Reduce函数。");
        // Empties "outputs" and moves its entries under an unknown key "x", so the plan has no
        // output.
        expect(plan("SUM", "").replace("\"outputs\":[{\"number\":\"out1\"", "\"outputs\":[],\"x\":[{\"number\":\"out1\""), "计算任务必须配置输出。");
        // A DB input whose SQL is not a SELECT is refused.
        expect(plan("SUM", "").replace("select fid", "delete fid"), "DbInput类似算子的只支持SELECT查询。");
        // The join's left side names a node number that no transfer has.
        expect(plan("SUM", "").replace("\"left\":\"R1\"", "\"left\":\"R9\""), "JOIN参数指定的编码：R9不存在对应的计算节点。");
    }

    /**
     * Only these two exception types count as expected failures. The AssertionError that `fail`
     * throws is not caught, so a plan that runs without error fails the test with the expected
     * message.
     */
    static void expect(String json, String message) {
        try {
            run(json);
            fail(message);
        } catch (KDBizException | DataEngineException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void outputRowMetaStartingWithTheEnvironmentFieldInsertsTheOtherFields() {
        sql("create table t_dej_env(forg varchar(20), fname varchar(40), famount decimal(18,2), fbudget decimal(18,2))");
        // Puts SYS_ENV_KEY first in the output meta: meta gives "[{...}]", and replacing its "]"
        // with "," lets the original fields continue the array. The output table is t_dej_env.
        run(plan("SUM", "").replace("\"table\":\"t_dej_result\",\"rowMeta\":[",
                "\"table\":\"t_dej_env\",\"rowMeta\":" + meta("SYS_ENV_KEY:String").replace("]", ",")));
        // All three joined rows reach the table with their budget column filled, even though the
        // meta declares only the environment field ahead of them.
        assertEquals(3, (int) DB.query(DBRoute.basedata, "select count(*) from t_dej_env where fbudget > 0", null, rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @Test
    public void jdbcInputWithoutSettingIsRefused() {
        try {
            // No system property names "dejnone", so the JDBC source has no setting and the
            // message must name the database.
            run(plan("SUM", "").replace("dejbudget", "dejnone"));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("dejnone"));
        }
    }
}
