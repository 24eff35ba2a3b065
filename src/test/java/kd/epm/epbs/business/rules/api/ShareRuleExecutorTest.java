/*
 * Seeds model 8700 once and stores rules whose segment holds either JSON in the commit-expression
 * column (types 2 and 3) or a script (type 5). run sends one stored rule at a time through
 * executeBizRules with Entity fixed as the common parameter. The returned map holds failure
 * messages keyed by rule id, so an empty map means success, after which the tests read the written
 * cells and the rule log row. The second test works only on E2, so its A3 write stays apart from
 * the E1 checks of the first.
 */
package kd.epm.epbs.business.rules.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.rules.RuleFixture;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;

/**
 * Share (type 2) and PC-calc (type 3) rules handed to the EMR service, which writes the targets on
 * BM8700 (see RuleFixture); a script's cached loader runs once and its LOG lines reach the rule log.
 */
public class ShareRuleExecutorTest {
    private static final long M = 8700;

    @BeforeClass
    public static void setUp() {
        RuleFixture.model(M);
        // A1 of E1 is 10, so the share gives 10 * 0.6 = 6 on A2 and 10 * 0.4 = 4 on A3.
        logic(M + 70, 2, "{\"bizModel\":\"BM8700\",\"source\":\"Account@A1\",\"targets\":{\"Account@A2\":0.6,\"Account@A3\":0.4}}");
        // A3 becomes A1 times the rate: 10 * 7.1 = 71 on E1.
        logic(M + 72, 3, "{\"bizModel\":\"BM8700\",\"source\":\"Account@A1\",\"target\":\"Account@A3\",\"rate\":7.1}");
        // Empty content, used to reach the failure for a segment with nothing to run.
        logic(M + 74, 2, "");
        // Both loaders use key k8700, so the test expects the second one skipped and b equal to a:
        // 7 + 7 = 14 is written to E2/A3, and only "loaded" and "sum=14" close the log text.
        RuleFixture.rule(M, M + 76, 5, "var a = loadOrCache('k8700', function(){ LOG('loaded'); return 7; });"
                + "var b = loadOrCache('k8700', function(){ LOG('loaded again'); return 8; }); DEBUG('a=' + a); LOG('sum=' + (a + b));"
                + "RUNS(SCOPE('BM8700', D_Entity('E2')), C('Account@A3') + '=' + (a + b));");
    }

    /**
     * Same rows as RuleFixture.rule, but the content goes into fsegment_commitexpression instead
     * of the JS column.
     */
    private static void logic(long id, int type, String content) {
        RuleFixture.sql("insert into t_epbs_rule_entity(fid, fnumber, fmodelid, fdomainid, fsequence, fruletype, fstatus) values (?, ?, ?, ?, 1, ?, '1')",
                id, "R" + id, M, M + 40, type);
        RuleFixture.sql("insert into t_epbs_rule_entity_entryentity(fentryid, fid, fseq, fsegment_name, fsegment_commitexpression, fsegment_ownermodelid, fsegment_isenable)"
                + " values (?, ?, 0, 'S1', ?, ?, '1')", id + 1, id, content, M + 50);
    }

    /**
     * Builds the script for stored rule ruleId on model M and passes the Entity member id and
     * number as the common parameter; answers the failure map.
     */
    private static Map<Long, String> run(long ruleId, long entityId, String entity) {
        Map<String, Object> args = new HashMap<>();
        args.put("bizRuleExecCommonParam", new BizRuleExecParam.BizRuleExecCommonParam().addCommonParamPair("Entity", entityId, entity));
        return RuleExecuteServiceHelper.executeBizRules(new ArrayList<>(Collections.singletonList(RuleUtil.createRuleScript(M, ruleId))), args);
    }

    private static BigDecimal value(String account) {
        return new BigDecimal(RuleFixture.value(M, "E1", account));
    }

    @Test
    public void shareAndTranslationWriteTheirTargets() {
        // A3 holds 4 after the share until the calc rule below replaces it with 71, so the share
        // checks must come first.
        assertTrue(run(M + 70, M + 11, "E1").isEmpty());
        assertEquals(0, new BigDecimal("6").compareTo(value("A2")));
        assertEquals(0, new BigDecimal("4").compareTo(value("A3")));
        String opdesc = DB.query(DBRoute.basedata, "select fopdesc from t_epbs_rule_log where frule = ?", new Object[]{M + 70}, rs -> rs.next() ? rs.getString(1) : null);
        assertTrue(opdesc, opdesc.contains("Account@A3 = Account@A1 * 0.4"));
        assertTrue(run(M + 72, M + 11, "E1").isEmpty());
        assertEquals(0, new BigDecimal("71").compareTo(value("A3")));
        // An empty segment is reported under its rule id in the map rather than thrown.
        String empty = run(M + 74, M + 11, "E1").get(M + 74);
        assertTrue(empty, empty.startsWith("执行分摊规则“R" + (M + 74) + "”逻辑“S1”失败，未提交可执行的内容，请检查配置。"));
    }

    @Test
    public void cachedLoaderRunsOnceAndLogLinesAreKept() {
        assertTrue(run(M + 76, M + 12, "E2").isEmpty());
        assertEquals("14", RuleFixture.value(M, "E2", "A3"));
        String opdesc = DB.query(DBRoute.basedata, "select fopdesc from t_epbs_rule_log where frule = ?", new Object[]{M + 76}, rs -> rs.next() ? rs.getString(1) : null);
        assertTrue(opdesc, opdesc.endsWith("[loaded, sum=14]"));
    }
}
