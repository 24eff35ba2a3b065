/*
 * Runs the job service end to end against real tables. Two stored jobs are created under one task,
 * linked into a dependency tree by job number and submitted, and the last job's dataset comes back
 * in the response. Rule requests are parsed and expanded into cache-job JSON. Rule runs then
 * rewrite model tables in place. The create helper returns "taskId/jobNumber", and the tests split
 * that text to get both parts; refusals are read through message.
 */
package kd.epm.epbs.business.dataengine.schedule.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.bean.RulesJobRequest;

/**
 * A task tree of two dependent stored jobs (the second reads what the first wrote); a rule
 * request split into cache jobs, and a rule run that writes each target row from its parameter row;
 * the tree and rule checks.
 */
public class JobServiceHelperTest {

    /**
     * Row metadata for a string forg and a decimal famount, spliced into each job JSON after a
     * comma.
     */
    static final String META = "\"rowMeta\":[{\"name\":\"forg\",\"alias\":\"forg\",\"type\":\"StringType\"},{\"name\":\"famount\",\"alias\":\"famount\",\"type\":\"BigDecimalType\"}]";

    /**
     * Wraps a single-mode epbs request, where a null taskId opens a new task and an existing id
     * adds the job to it. An unsuccessful response fails the test with the service's own message.
     */
    static String create(String json, Long taskId) {
        EPDMComputeResponse response = JobServiceHelper.get().create(new EPDMComputeRequest(json, "SINGLE", taskId, "epbs"));
        assertTrue(response.getMessage(), response.isSuccess());
        return response.getTaskId() + "/" + response.getJobNumber();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void treeOfTwoDependentJobsRunsInOrder() {
        DB.execute(DBRoute.basedata, "create table t_dej_in(forg varchar(20), famount decimal(18,2))");
        DB.execute(DBRoute.basedata, "insert into t_dej_in values ('A',100),('A',50.5),('B',30),('B',-5),('C',70)");
        DB.execute(DBRoute.basedata, "create table t_dej_sum(forg varchar(20), famount decimal(18,2))");
        // The first job reduces t_dej_in with SYSSUM grouped by forg and writes A 150.5, B 25 and
        // C 70 into t_dej_sum.
        String a = create("{\"input\":{\"sources\":[{\"number\":\"in\",\"type\":\"DB\",\"params\":{\"route\":\"epbs\",\"sql\":\"select forg, famount from t_dej_in\"}}]," + META + "},"
                + "\"transfers\":[{\"number\":\"R1\",\"type\":\"REDUCE\",\"func\":\"SYSSUM\",\"express\":{\"groupby\":[\"forg\"],\"params\":[{\"field\":\"famount\",\"type\":\"BigDecimalType\"}]}}],"
                + "\"outputs\":[{\"number\":\"o\",\"type\":\"DB\",\"parent\":\"R1\",\"route\":\"epbs\",\"table\":\"t_dej_sum\"," + META + "}]}", null);
        long taskId = Long.parseLong(a.split("/")[0]);
        // The second job reads t_dej_sum, so it only sees data after the first job has run. It
        // adds fhalf as famount / 2 and keeps rows with famount over 50: A (150.5, fhalf 75.25)
        // and C (70) pass, and B (25) is dropped.
        String b = create("{\"input\":{\"sources\":[{\"number\":\"in\",\"type\":\"DB\",\"params\":{\"route\":\"epbs\",\"sql\":\"select forg, famount from t_dej_sum\"}}]," + META + "},"
                + "\"transfers\":[{\"number\":\"M1\",\"type\":\"MAP\",\"func\":\"COLASMD\",\"express\":{\"alias\":\"fhalf\",\"express\":\"? / 2\",\"params\":[{\"value\":\"famount\",\"type\":\"BigDecimalType\",\"ref\":\"ROWX\"}]},"
                + "\"rowMeta\":[{\"name\":\"forg\",\"alias\":\"forg\",\"type\":\"StringType\"},{\"name\":\"famount\",\"alias\":\"famount\",\"type\":\"BigDecimalType\"},{\"name\":\"fhalf\",\"alias\":\"fhalf\",\"type\":\"BigDecimalType\"}]},"
                + "{\"number\":\"F1\",\"type\":\"FILTER\",\"func\":\"SAMPLE\",\"parent\":\"M1\",\"express\":{\"condition\":\"famount > 50\"}}],"
                + "\"outputs\":[{\"number\":\"o\",\"type\":\"DATASET\",\"parent\":\"F1\"}]}", taskId);
        String ja = a.split("/")[1];
        String jb = b.split("/")[1];
        // Each job number maps to the job numbers it depends on, and a null list marks the root.
        Map<String, List<String>> trees = new HashMap<>();
        trees.put(ja, null);
        trees.put(jb, Arrays.asList(ja));
        EPDMComputeResponse response = JobServiceHelper.get().submit(taskId, trees);
        assertTrue(response.getMessage(), response.isSuccess());
        // The data is the rows of the DATASET output; they are sorted by forg because their order
        // is not asserted.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) response.getData();
        rows.sort((x, y) -> x.get("forg").toString().compareTo(y.get("forg").toString()));
        assertEquals(2, rows.size());
        assertEquals("A", rows.get(0).get("forg"));
        assertEquals(0, new java.math.BigDecimal("75.25").compareTo(new java.math.BigDecimal(rows.get(0).get("fhalf").toString())));
        assertEquals("C", rows.get(1).get("forg"));
        // The comparator puts ja first so the task's job numbers can be compared with a fixed
        // list.
        assertEquals(Arrays.asList(ja, jb), JobServiceHelper.get().getJobNumbers(taskId).stream().sorted((x, y) -> x.equals(ja) ? -1 : 1)
                .collect(java.util.stream.Collectors.toList()));

        // two roots, or a cycle through levels, are refused with the tree's own messages
        trees.put(jb, null);
        assertEquals("关系树有且只有一个根节点。", message(() -> JobServiceHelper.get().createTree(taskId, trees)));
        // jb now names itself as its parent, so ja is again the only root and the loop is the
        // remaining fault.
        trees.put(jb, Arrays.asList(jb));
        assertEquals("关系树存在闭环。", message(() -> JobServiceHelper.get().createTree(taskId, trees)));
        // An unknown task id comes back as the response message rather than as an exception.
        assertEquals("不存在ID为-7的任务。", JobServiceHelper.get().submit(-7L, trees).getMessage());
    }

    @Test
    public void ruleRequestSplitsIntoPartitionedCacheJobs() {
        // One OLAP rule job that doubles FMONEY on CUBE1, reading and updating the same address,
        // with three partitions.
        RulesJobRequest request = RuleJobServiceHelper.buildJobRequest("{\"jobs\":[{\"type\":\"OLAP\",\"updateType\":\"UPDATE\",\"dims\":[\"Entity\",\"Account\"],"
                + "\"metrics\":[\"FMONEY\"],\"express\":\"? * 2\",\"update\":\"func(OLAP@CUBE1, Entity, Account, FMONEY)\","
                + "\"params\":[{\"express\":\"func(OLAP@CUBE1, Entity, Account, FMONEY)\"}],\"config\":{\"title\":\"r\",\"partitions\":3}}]}");
        // One cache-job JSON comes back per rule job. It starts with a DISTINCT transfer, has four
        // transfers, and has as many outputs as partitions requested, the first of type MEM.
        String[] jsons = RuleJobServiceHelper.buildCacheJobJson(request);
        assertEquals(1, jsons.length);
        com.alibaba.fastjson.JSONObject job = com.alibaba.fastjson.JSON.parseObject(jsons[0]);
        assertEquals("DISTINCT", job.getJSONArray("transfers").getJSONObject(0).getString("func"));
        assertEquals(4, job.getJSONArray("transfers").size());
        assertEquals(3, job.getJSONArray("outputs").size());
        assertEquals("MEM", job.getJSONArray("outputs").getJSONObject(0).getString("type"));
        assertEquals("规则计算请求JSON解析错误。", message(() -> RuleJobServiceHelper.buildJobRequest("{\"jobs\":[]}")));
    }

    /**
     * A MODEL rule on model 8830000002 keyed by forg and fyear. The update address picks one
     * fyear's famount, and the single parameter picks another fyear. The express text says how a
     * parameter value gives the target value.
     */
    static String rule(String express) {
        return "{\"jobs\":[{\"type\":\"MODEL\",\"updateType\":\"UPDATE\",\"dims\":[\"forg\",\"fyear\"],\"metrics\":[\"famount\"],"
                + "\"express\":\"" + express + "\",\"update\":\"func(MODEL@8830000002, fyear@2024, famount)\","
                + "\"params\":[{\"express\":\"func(MODEL@8830000002, fyear@2023, famount)\"}],\"config\":{\"title\":\"rule\",\"partitions\":2}}]}";
    }

    @Test
    public void ruleWritesEachTargetRowFromItsParameterRow() {
        DB.execute(DBRoute.basedata, "create table t_dej_rule(forg varchar(20), fyear varchar(10), famount decimal(18,2))");
        DB.execute(DBRoute.basedata, "insert into t_dej_rule values ('A','2024',10),('B','2024',20),('A','2023',5),('B','2023',7)");
        // Registers model 8830000002 over t_dej_rule, with preset fields forg and fyear as primary
        // text and famount as decimal.
        DB.execute(DBRoute.basedata, "insert into t_epdm_datamodel(fid,fnumber,ftable) values (8830000002,'dej_rule','t_dej_rule')");
        DB.execute(DBRoute.basedata, "insert into t_epdm_dm_preset(fid,fmainmodel,ffield,fdatatype,fisprimary) values (8830000021,8830000002,'forg','text',true),"
                + "(8830000022,8830000002,'fyear','text',true),(8830000023,8830000002,'famount','decimal',false)");
        // 2024 = 2023 * 2, row by row on forg
        EPDMComputeResponse response = JobServiceHelper.get().createAndSubmitRule(new EPDMComputeRequest(rule("? * 2"), "SINGLE", null, "epbs"));
        assertTrue(response.getMessage(), response.isSuccess());
        assertEquals("A2024=10.00,A2023=5.00,B2024=14.00,B2023=7.00", DB.query(DBRoute.basedata,
                "select forg, fyear, famount from t_dej_rule order by forg, fyear desc", null, rs -> {
                    StringJoiner j = new StringJoiner(",");
                    while (rs.next()) {
                        j.add(rs.getString(1) + rs.getString(2) + "=" + rs.getBigDecimal(3).toPlainString());
                    }
                    return j.toString();
                }));
        assertEquals("规则计算表达式不能为空。", message(() -> JobServiceHelper.get().createAndSubmitRule(new EPDMComputeRequest(rule(""), "SINGLE", null, "epbs"))));
        // the request's condition alone, with no address in the rule, limits it to forg A's rows
        response = JobServiceHelper.get().createAndSubmitRule(new EPDMComputeRequest(rule("? * 3").replace("{\"jobs\"", "{\"condition\":\"forg='A'\",\"jobs\"")
                .replace("fyear@2023, ", "").replace("fyear@2024, ", ""), "SINGLE", null, "epbs"));
        assertTrue(response.getMessage(), response.isSuccess());
        assertEquals("A=45.00,B=21.00", DB.query(DBRoute.basedata, "select forg, sum(famount) from t_dej_rule group by forg order by forg", null, rs -> {
            StringJoiner j = new StringJoiner(",");
            while (rs.next()) {
                j.add(rs.getString(1) + "=" + rs.getBigDecimal(2).toPlainString());
            }
            return j.toString();
        }));
    }

    @Test
    public void ruleOnAModelWithoutPresetRowsTakesItsFieldsFromTheModelsDetails() {
        DB.execute(DBRoute.basedata, "create table t_dej_rule2(forg varchar(20), fyear varchar(10), famount decimal(18,2))");
        DB.execute(DBRoute.basedata, "insert into t_dej_rule2 values ('A','2024',1),('A','2023',5)");
        // Model 8830000003 exists only in t_epdm_dm, whose fdetails_tag lists the same fields,
        // keys and types as the preset rows above.
        DB.execute(DBRoute.basedata, "insert into t_epdm_dm(fid,fnumber,fdetails_tag) values (8830000003,'t_dej_rule2',?)", new Object[]{
                "[{\"field\":\"forg\",\"data_type\":\"text\",\"is_primary_key\":true},{\"field\":\"fyear\",\"data_type\":\"text\",\"is_primary_key\":true},"
                        + "{\"field\":\"famount\",\"data_type\":\"decimal\",\"is_primary_key\":false}]"});
        EPDMComputeResponse response = JobServiceHelper.get().createAndSubmitRule(new EPDMComputeRequest(rule("? * 2").replace("8830000002", "8830000003"), "SINGLE", null, "epbs"));
        assertTrue(response.getMessage(), response.isSuccess());
        // The target row's 1 is replaced by the parameter row's 5 doubled.
        assertEquals(new BigDecimal("10.00"), DB.query(DBRoute.basedata, "select famount from t_dej_rule2 where fyear='2024'", null, rs -> rs.next() ? rs.getBigDecimal(1) : null));
    }

    /**
     * Returns the message of the KDBizException the action throws. If nothing is thrown the test
     * fails, other exceptions propagate, and the final return only satisfies the compiler.
     */
    static String message(Runnable r) {
        try {
            r.run();
        } catch (KDBizException e) {
            return e.getMessage();
        }
        fail();
        return null;
    }
}
