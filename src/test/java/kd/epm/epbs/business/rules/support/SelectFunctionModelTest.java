/*
 * Checks the relational SELECT path on model 8400. setUp builds the model, its relation RM8400 and
 * script rule M + 70 through RuleFixture. One test runs that rule with Entity E1 as the parameter,
 * so the E1 group of SUM(Amount) over accounts A1 and A2 is written into A3 of E1. Another reads
 * RM8400 rows directly through RuleUtil.getAllRdRows with an Account filter. The rest build SELECT
 * function models and call buildRdQueryComInfo, expecting a RuleException message for each bad
 * parameter set and none for a decimal filter.
 */
package kd.epm.epbs.business.rules.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.rules.RuleFixture;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;

/**
 * The SELECT function reads summed relational rows of RM8400 (see RuleFixture.relation) and the
 * script writes one of them to the cube; the relational read itself; SELECT's parameter checks.
 */
public class SelectFunctionModelTest {
    /**
     * Model id; the rule and member ids are offsets from it, e.g. M + 70 is the rule and M + 11
     * the member id given with number E1.
     */
    private static final long M = 8400;

    @BeforeClass
    public static void setUp() {
        RuleFixture.model(M);
        RuleFixture.relation(M);
        // Rule M + 70 of type 5 selects Entity and SUM(Amount) grouped by Entity for A1 or A2, and
        // the script writes only the row whose Entity is E1 into Account A3 of BM8400.
        RuleFixture.rule(M, M + 70, 5, "var ds = SELECT('RM8400', 'Entity,SUM(Amount)', '', \"Account='A1' OR Account='A2'\", 'Entity');"
                + "ds.forEach(function(row){ if (row.Entity == 'E1') { RUNS(SCOPE('BM8400', D_Entity('E1')), C('Account@A3') + '=' + row['SUM(Amount)']); } });");
    }

    @Test
    public void selectedSumsAreWrittenToTheCube() {
        Map<String, Object> args = new HashMap<>();
        // The run parameter fixes Entity to member M + 11, number E1, which matches the only row
        // the script writes.
        args.put("bizRuleExecCommonParam", new BizRuleExecParam.BizRuleExecCommonParam().addCommonParamPair("Entity", M + 11, "E1"));
        List<Rules> rules = new ArrayList<>(Collections.singletonList(RuleUtil.createRuleScript(M, M + 70)));
        // executeBizRules returns failure messages keyed by rule id, so an empty map means the
        // rule ran without error.
        assertTrue(RuleExecuteServiceHelper.executeBizRules(rules, args).isEmpty());
        // compareTo is used because BigDecimal.equals also compares scale, so 30 and 30.00 would
        // differ; the expected 30 is the E1 sum written by the rule.
        assertEquals(0, new BigDecimal("30").compareTo(new BigDecimal(RuleFixture.value(M, "E1", "A3"))));
    }

    @Test
    public void relationalRowsAreReadWithTheirFilter() {
        RdQueryComInfo info = new RdQueryComInfo(M, "RM" + M);
        info.setSelects(Arrays.asList("Entity", "Account", "Amount"));
        // Only Account A1 rows come back; the two of them total 40.
        info.addFilter("Account", "A1");
        List<RdRow> rows = RuleUtil.getAllRdRows(info);
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("40").compareTo(rows.get(0).getBigDecimal("Amount").add(rows.get(1).getBigDecimal("Amount"))));
    }

    /**
     * Returns the RuleException message from buildRdQueryComInfo; when nothing is thrown, fail()
     * throws, so the null return is never reached.
     */
    private static String refused(AbstractSelectFunctionModel select) {
        try {
            select.buildRdQueryComInfo(M);
        } catch (RuleException e) {
            return e.getMessage();
        }
        fail();
        return null;
    }

    @Test
    public void selectParametersAreChecked() {
        // Each case gives one bad parameter set (an unknown field Amt, SUM without a group field
        // covering Entity, a JOIN on a single model, the multidimensional model BM8400, two models
        // in the Multiple variant, a LIKE filter), compared whole or by prefix.
        assertTrue(refused(new SelectFunctionModelSingle("RM8400", "Entity,Amt", "", "", "")).startsWith("SELECT函数指定了无效的字段编码“Amt”"));
        assertEquals("SELECT函数定义了SUM字段，必须输入有效的分组字段参数，且需要包含所有非SUM字段[Entity]，多字段之前用英文逗号分隔。",
                refused(new SelectFunctionModelSingle("RM8400", "Entity,SUM(Amount)", "", "", "")));
        assertEquals("单个模型不支持JOIN参数，请检查。", refused(new SelectFunctionModelSingle("RM8400", "Entity", "RM8400.Entity=X.Entity", "", "")));
        assertEquals("SELECT函数不支持多维模型“BM8400”。", refused(new SelectFunctionModelSingle("BM8400", "Entity", "", "", "")));
        assertTrue(refused(new SelectFunctionModelMultiple("RM8400,RM8400", "RM8400.Entity", "", "", "")).startsWith("SELECT函数指定了多个数据模型，必需设置"));
        assertTrue(refused(new SelectFunctionModelSingle("RM8400", "Entity", "", "Account LIKE 'A%'", "")).startsWith("SELECT函数的过滤条件参数内容或格式错误"));
    }

    @Test
    public void aDecimalOnTheRightOfAFilterIsAccepted() {
        // Passes when no exception is thrown, so a decimal literal on the right of a comparison is
        // accepted by the filter check.
        new SelectFunctionModelSingle("RM8400", "Entity", "", "Amount > 1.5", "").buildRdQueryComInfo(M);
    }
}
