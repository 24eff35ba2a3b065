/*
 * Runs rules of model 8100 through RuleExecuteServiceHelper. setUp registers five rules with
 * RuleFixture: script rules of type 5 and designer rules of type 1. Each test runs one rule from
 * RuleUtil.createRuleScript, with parameters under bizRuleExecCommonParam. executeBizRules returns
 * rule id to error message, empty on success, and results are checked through RuleFixture.value
 * and the t_epbs_rule_log table. Further tests cover the overload that fans out over several
 * BizRuleExecParam sets, and the task-parameter log with its parser.
 */
package kd.epm.epbs.business.rules.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.rules.RuleFixture;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.vo.RuleExecuteRequestParam;
import kd.epm.epbs.common.util.Pair;

/**
 * Rules run through the script engine on model 8100 (see RuleFixture): a script rule, a designer
 * (calculation) rule, fan-out over parameter sets, and the task-parameter log.
 */
public class RuleExecuteServiceHelperTest {
    /**
     * Model id; other ids are offsets: M + 11 is E1, M + 12 is E2, M + 16 is A1, and M + 1 is the
     * Entity dimension id that the log test expects.
     */
    private static final long M = 8100;

    @BeforeClass
    public static void setUp() {
        RuleFixture.model(M);
        // Logs, then writes A3 = A1 + A2 for E1; the test expects 15.
        RuleFixture.rule(M, M + 70, 5, "LOG('sum');RUNS(SCOPE('BM8100', D_Entity('E1')), C('Account@A3') + '=' + C('BM8100', 'Account@A1') + '+' + C('BM8100', 'Account@A2'));");
        // Designer rule whose scope is only Account A3; the entity comes from the run parameter
        // alone.
        RuleFixture.rule(M, M + 80, 1, "SCOPE(INCLUDE('Account',DIMMEMBER('AV','A3','10','member')));RUNS('C(Account@A3)=C(BM8100,Account@A1)+C(BM8100,Account@A2)');");
        // E9 is not a member of view EV, so running this yields the unknown-member message.
        RuleFixture.rule(M, M + 90, 5, "RUNS(SCOPE('BM8100', D_Entity('E9')), C('Account@A3') + '=1');");
        // The expected 15 and 20 imply E1 has A1 = 10 and A2 = 5, so this yields 10 + ROUND(5 * 2,
        // 0) = 20.
        RuleFixture.rule(M, M + 65, 5, "RUNS(SCOPE('BM8100', D_Entity('E1')), 'C(Account@A3)=C(Account@A1)+ROUND(C(Account@A2)*2,0)');");
        // The scope names Entity E2 while the run parameter already sets E2, which is refused with
        // the redefinition message.
        RuleFixture.rule(M, M + 95, 1, "SCOPE(INCLUDE('Entity',DIMMEMBER('EV','E2','10','member')));RUNS('C(Account@A3)=C(BM8100,Account@A1)');");
    }

    /**
     * Wraps one dimension, member id and member number pair under the key executeBizRules reads.
     */
    private static Map<String, Object> param(String dim, long id, String number) {
        Map<String, Object> args = new HashMap<>();
        args.put("bizRuleExecCommonParam", new BizRuleExecParam.BizRuleExecCommonParam().addCommonParamPair(dim, id, number));
        return args;
    }

    private static Map<Long, String> run(long ruleId, Map<String, Object> args) {
        List<Rules> rules = new ArrayList<>(Collections.singletonList(RuleUtil.createRuleScript(M, ruleId)));
        return RuleExecuteServiceHelper.executeBizRules(rules, args);
    }

    @Test
    public void scriptRuleWritesTheSumAndLogsTheRun() {
        assertTrue(run(M + 70, param("Entity", M + 11, "E1")).isEmpty());
        assertEquals("15", RuleFixture.value(M, "E1", "A3"));
        // Besides the value, at least one log row with status '1' must exist for the rule; earlier
        // runs may add more.
        int succeeded = DB.query(DBRoute.basedata, "select count(*) from t_epbs_rule_log where frule = ? and fexecutestatus = '1'",
                new Object[]{M + 70}, rs -> rs.next() ? rs.getInt(1) : 0);
        assertTrue(succeeded > 0);
    }

    @Test
    public void aSourceInsideRoundKeepsItsOwnPlaceholder() {
        assertTrue(run(M + 65, param("Entity", M + 11, "E1")).isEmpty());
        assertEquals("20", RuleFixture.value(M, "E1", "A3"));
    }

    @Test
    public void designerRuleWritesOnlyTheParameterEntity() {
        assertTrue(run(M + 80, param("Entity", M + 12, "E2")).isEmpty());
        assertEquals("8", RuleFixture.value(M, "E2", "A3"));
        // E1/A0 stays empty, showing the designer rule wrote only to the parameter entity.
        assertEquals(null, RuleFixture.value(M, "E1", "A0"));
    }

    @Test
    public void mistakesGiveTheCodesMessages() {
        String unknownMember = run(M + 90, param("Entity", M + 11, "E1")).get(M + 90);
        assertTrue(unknownMember, unknownMember.contains("D_Entity函数视图编码“EV”下，指定的成员编码“E9”不存在。"));
        String redefined = run(M + 95, param("Entity", M + 12, "E2")).get(M + 95);
        assertTrue(redefined, redefined.contains("在scope中不允许重新定义执行参数中“Entity”的成员“" + (M + 12) + ",E2”"));
        // With only an Account parameter no entity member is set, which gives the entity-required
        // message.
        String noEntity = run(M + 70, param("Account", M + 16, "A1")).get(M + 70);
        assertTrue(noEntity, noEntity.contains("需要指定至少一个主体维度的成员。"));
    }

    @Test
    public void parameterSetsRunThroughTheEmrServiceAndReturnFailuresOnly() {
        BizRuleExecParam ok = new BizRuleExecParam();
        ok.addCommonParamPair("Entity", M + 11, "E1");
        BizRuleExecParam bad = new BizRuleExecParam();
        bad.addCommonParamPair("Account", M + 16, "A1");
        // Of the ok and bad parameter sets only the bad one comes back as a failure map, and the
        // ok run still writes 15 to E1/A3.
        List<Map<Long, String>> results = RuleExecuteServiceHelper.executeBizRules(Collections.singletonList(
                new RuleExecuteRequestParam(M, M + 40, M + 70, RuleExecuteRequestParam.RuleType.SINGLE_RULE)), Arrays.asList(ok, bad));
        assertEquals(1, results.size());
        assertTrue(results.get(0).get(M + 70).contains("需要指定至少一个主体维度的成员。"));
        assertEquals("15", RuleFixture.value(M, "E1", "A3"));
    }

    @Test
    public void taskParameterLogKeepsTheModelsDimensionsOnly() {
        Map<String, List<Pair<Long, String>>> params = new HashMap<>();
        params.put("Entity", Arrays.asList(Pair.onePair(M + 11, "E1"), Pair.onePair(M + 12, "E2")));
        params.put("Nope", Collections.singletonList(Pair.onePair(1L, "X")));
        // Nope is not a dimension of the model and is dropped; only Entity is saved, as dimension
        // id M + 1 with both member ids.
        RuleExecuteServiceHelper.saveRuleTaskParamLog(M, M + 77, params);
        String param = DB.query(DBRoute.basedata, "select fparam from t_epbs_rule_log where ftriggerid = ? and ftype = '3'", new Object[]{M + 77},
                rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("[{\"dimId\":" + (M + 1) + ",\"memberIds\":[" + (M + 11) + "," + (M + 12) + "]}]", param);
        // serializeRuleParam parses the saved JSON back, and yields an empty list rather than
        // throwing for text that is not JSON.
        assertEquals(2, RuleExecuteServiceHelper.serializeRuleParam(param).get(0).getMemberIds().size());
        assertTrue(RuleExecuteServiceHelper.serializeRuleParam("not json").isEmpty());
    }
}
