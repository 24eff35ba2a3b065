/*
 * Extends model 87000 with Year, Period, FromEntity and Route dimensions and two more relation
 * fields, and adds model 87500 under the emr app. The tests then check RuleUtil and related
 * helpers one area each: scope filters, value conditions, dimension strings, period offsets,
 * consolidation checks, CLEAR, field checks in scripts and source-app hooks. dimension adds a tree
 * with one root, context assembles a ComputingContext with a consolidation entity and a process,
 * and offset maps a quarter to its member id. CLEAR removes E1/A1 of the shared cube C87000, which
 * changes it for tests that run later.
 */
package kd.epm.epbs.business.rules.support;

import static kd.epm.epbs.business.rules.RuleFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.aspectservice.AspectServiceProvider;
import kd.epm.epbs.business.aspectservice.imp.RuleExecuteService;
import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;
import kd.epm.epbs.business.rules.RuleFixture;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.RuleSegment;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.helper.DimDerivationHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;

/**
 * Scope checks, period offsets, consolidation checks, CLEAR and the rule-run hooks on the rule
 * fixture's model, with Year (FY2023..FY2025), Period (Q1..Q4), FromEntity and Route added.
 */
public class RuleUtilScopeTest {
    private static final long M = 87000;
    private static final long HOOKED = 87500;

    @BeforeClass
    public static void setUp() {
        RuleFixture.model(M);
        // Entity and Account fields of model M get fmddimtype "1" and fdatatye "2", the same codes
        // FromEntity and Route are inserted with below.
        sql("update t_epbs_relationmodelentity set fmddimtype = '1', fdatatye = '2' where fmodelid = ?", M);
        // Year has root FY (M+104) with FY2023 to FY2025 at M+105 to M+107; Period has root PER
        // (M+114) with Q1 to Q4 at M+115 to M+118.
        dimension(101, "Year", "FY", "3", "year", new String[]{"FY2023", "FY2024", "FY2025"});
        dimension(111, "Period", "PER", "4", "period", new String[]{"Q1", "Q2", "Q3", "Q4"});
        // FromEntity and Route get only their root member.
        dimension(121, "FromEntity", "FE", "10", "from", new String[0]);
        dimension(131, "Route", "RT", "9", "route", new String[0]);
        // Fields M+141 and M+142 add FromEntity and Route to business model M+50 after Entity and
        // Account (fdseq 2 and 3), with no dimension id.
        sql("insert into t_epbs_relationmodelentity(fid, fnumber, fmodelid, fbizmodelid, fisenable, fdseq, fdatatye, fmddimtype) values (?, 'FromEntity', ?, ?, true, 2, '2', '1'), "
                + "(?, 'Route', ?, ?, true, 3, '2', '1')", M + 141, M, M + 50, M + 142, M, M + 50);
        // A second model whose rows go to the emr_ tables, used by the hook and emr-rule tests.
        RuleFixture.model(HOOKED, "emr");
    }

    /** A dimension d with leaves under one root (m+d+3), in its default view m+d+2. */
    private static void dimension(int d, String number, String shortNumber, String type, String tree, String[] leaves) {
        sql("insert into t_epbs_dimtype(fid, fnumber, ftype, fappnumber, fmembertreemodel, fbasemembermodel) values (?, ?, ?, 'epbs', ?, ?)",
                M + d + 1, number, type, "epbs_structof" + tree, "epbs_memberof" + tree);
        sql("insert into t_epbs_dimension(fid, fnumber, fname, fshortnumber, fmodelid, fdtypeidid, fdseq) values (?, ?, ?, ?, ?, ?, ?)",
                M + d, number, number, shortNumber, M, M + d + 1, d);
        sql("insert into t_epbs_struct_view(fid, fnumber, fmodelid, fdimensionid, fisgroup, fisdefault) values (?, ?, ?, ?, false, true)",
                M + d + 2, shortNumber + "V", M, M + d);
        String insert = "insert into t_epbs_structof" + tree + "(fid, fnumber, flongnumber, flevel, fdseq, fisleaf, fenable, fstoragetype, fmodelid, fdimensionid, fparentid, fviewid)"
                + " values (?, ?, ?, ?, ?, ?, '1', '1', ?, ?, ?, ?)";
        // Root row: number and long number both equal the short number, level 1, fdseq 0, not a
        // leaf, parent 0.
        sql(insert, M + d + 3, shortNumber, shortNumber, 1, 0, false, M, M + d, 0L, M + d + 2);
        for (int i = 0; i < leaves.length; i++) {
            // Leaf i gets id M+d+4+i, long number short!leaf (e.g. FY!FY2024), level 2 and fdseq
            // i+1.
            sql(insert, M + d + 4 + i, leaves[i], shortNumber + "!" + leaves[i], 2, i + 1, true, M, M + d, M + d + 3, M + d + 2);
        }
    }

    private static BizModelBean bizModel() {
        // Reads business model M+50 of model M through the model cache.
        return EpbsModelCacheHelper.get(M).getBizModelById(M + 50);
    }

    private static ComputingContext context(String process, long entityMemberId) {
        // Context for segment S1 of business model M+50 in domain M+40 with rule id M+70; the
        // merge parameters then name the consolidation entity member for dimension M+1, the
        // process under id 1, and the FromEntity and Route dimension numbers.
        ComputingContext context = new ComputingContext(null, null, M, M + 40, new RuleSegment("S1", "", M + 50), new BizRuleExecParam(), M + 70);
        BizRuleExecParam.BizRuleMergeCommonParam merge = context.getMergeCommonParam();
        merge.addConsolidationEntity(M + 1, entityMemberId);
        merge.addProcess(1L, process);
        merge.setFromEntity("FromEntity");
        merge.setRoute("Route");
        return context;
    }

    private static String offset(String period, int offset) {
        // Maps Q1 to Q4 to member ids M+115 to M+118 and offsets from year FY2024 (M+106).
        long periodId = Arrays.asList("Q1", "Q2", "Q3", "Q4").indexOf(period) + M + 115;
        return RuleUtil.getYearAndPeriodByOffset(M, Pair.onePair(M + 101, M + 106), Pair.onePair(M + 111, periodId), offset);
    }

    @Test
    public void scopeFilterTakesMembersMinusExcepts() throws Exception {
        // Single quotes are swapped for double quotes so the JSON can be written inline; the test
        // expects members minus excepts to come out as an in filter over E0 and E1, and excepts
        // alone as a not in filter.
        RuleScopeDim scope = new ObjectMapper().readValue(("{'Number':'Entity','Members':[{'Id':" + (M + 10) + ",'Number':'E0','Range':'50'}],"
                + "'excepts':[{'Id':" + (M + 12) + ",'Number':'E2','Range':'10'}]}").replace('\'', '"'), RuleScopeDim.class);
        QFilter filter = RuleUtil.buildFilter(bizModel().getBizModelDim("Entity"), scope, false);
        assertEquals("not in", RuleUtil.buildFilter(bizModel().getBizModelDim("Entity"), onlyExcepts(scope), false).getCP());
        assertEquals("in", filter.getCP());
        assertEquals(new HashSet<>(Arrays.asList("E0", "E1")), new HashSet<>((java.util.Collection<?>) filter.getValue()));
    }

    /**
     * Copies only the excepts into an empty scope, to see the filter built when no members are
     * given.
     */
    private static RuleScopeDim onlyExcepts(RuleScopeDim scope) {
        RuleScopeDim excepts = new RuleScopeDim();
        excepts.setExcepts(scope.getExcepts());
        return excepts;
    }

    @Test
    public void valuesAreCheckedAgainstCombinedConditions() {
        // Conditions joined by and: 7 passes 5 < x < 10 and 12 fails; a null value passes an is
        // null condition when the last argument is true.
        QFilter between = new QFilter("Amount", ">", 5).and("Amount", "<", 10);
        assertTrue(RuleUtil.isInScope(new BigDecimal("7"), between, BizModelErDataTypeEnum.NUMBER, false));
        assertFalse(RuleUtil.isInScope(new BigDecimal("12"), between, BizModelErDataTypeEnum.NUMBER, false));
        assertTrue(RuleUtil.isInScope(null, new QFilter("Amount", "is null", null), BizModelErDataTypeEnum.NUMBER, true));
        // Entity E1 is in the member set; against the condition amount>5, isIn answers true for
        // amount 3 and false for amount 7.
        Map<String, Object> row = new HashMap<>();
        row.put("Entity", "E1");
        row.put("amount", 3);
        Map<String, String> measure = Collections.singletonMap("amount", "amount>5");
        Map<String, java.util.Set<String>> members = Collections.singletonMap("Entity", new HashSet<>(Arrays.asList("E1", "E2")));
        assertTrue(DimDerivationHelper.isIn(members, measure, null, row, null));
        row.put("amount", 7);
        assertFalse(DimDerivationHelper.isIn(members, measure, null, row, null));
    }

    @Test
    public void dimensionStringsAndExpressionsAreChecked() {
        // Short number ENT and the dot separator are both accepted: ENT@E1 resolves to Entity with
        // member id M+11, and Account.A2 to number A2; checkExpression writes ENT back as Entity.
        Map<String, Pair<Long, String>> dims = RuleUtil.parseDimStr(M, "ENT@E1,Account.A2");
        assertEquals(Long.valueOf(M + 11), dims.get("Entity").p1);
        assertEquals("A2", dims.get("Account").p2);
        assertEquals("Entity@E1,Account@A3", RuleUtil.checkExpression(bizModel(), "ENT@E1,Account@A3", M));
        // An unknown member, a missing member part and a member outside the business model each
        // raise RuleException with the shown message.
        expectRule(() -> RuleUtil.parseDimStr(M, "Entity@E9"), "成员编码E9不存在");
        expectRule(() -> RuleUtil.parseDimStr(M, "Entity"), "维度成员串“Entity”格式错误，格式为维度@成员。");
        expectRule(() -> RuleUtil.checkExpression(bizModel(), "Entity@E1,Account@A9", M), "多维模型“BM" + M + "”指定的“Account@A9”维度组合存在无效的内容。");
    }

    @Test
    public void periodOffsetsMoveWholeYears() {
        // From FY2024@Q1, -1 lands on FY2023@Q4 and -4 on FY2023@Q1; from Q4, +1 crosses into
        // FY2025@Q1; offsets past FY2023 or FY2025 answer empty text.
        assertEquals("FY2023@Q4", offset("Q1", -1));
        assertEquals("FY2023@Q1", offset("Q1", -4));
        assertEquals("FY2025@Q1", offset("Q4", 1));
        assertEquals("FY2024@Q3", offset("Q2", 1));
        assertEquals("", offset("Q1", -5));
        assertEquals("", offset("Q4", 5));
    }

    @Test
    public void consolidationChecksSkipAndFill() {
        // With process CADJ, the parent E0 (M+10) is skipped while the leaf E1 (M+11) is written.
        assertTrue(RuleUtil.skipWriteData(context("CADJ", M + 10), bizModel()));
        assertFalse(RuleUtil.skipWriteData(context("CADJ", M + 11), bizModel()));
        // Blank FromEntity and Route cells are filled in the array itself, FromEntity with the
        // row's entity E1 and Route with RNone, and the names of the filled columns are returned.
        Object[] row = {"E1", "", ""};
        kd.bos.algo.RowMeta meta = RuleUtil.createRowMeta(bizModel(), Arrays.asList("Entity", "FromEntity", "Route"));
        assertEquals(Arrays.asList("FromEntity", "Route"), RuleUtil.checkValidFromEntityAndRoute(row, meta, context("IRPT", M + 11), Collections.singleton("Entity"), new HashMap<>()));
        assertEquals(Arrays.asList("E1", "E1", "RNone"), Arrays.asList(row));
        // A FromEntity other than the row's entity (E2 for E1) is refused with the shown message.
        expectRule(() -> RuleUtil.checkValidFromEntityAndRoute(new Object[]{"E1", "E2", ""}, meta, context("IRPT", M + 11), Collections.singleton("Entity"), new HashMap<>()),
                "当前主体和过程组合下，来源主体成员只允许指定为与对应主体维度一致的成员“E1”或汇总成员“FromEntity”。");
    }

    @Test
    public void clearEmptiesTheScopeOnly() {
        Map<String, Object> args = new HashMap<>();
        BizRuleExecParam.BizRuleExecCommonParam common = new BizRuleExecParam.BizRuleExecCommonParam();
        common.addCommonParamPair("Entity", M + 11, "E1");
        args.put("bizRuleExecCommonParam", common);
        // CLEAR on the E1 scope removes the E1/A1 cell and leaves E2/A1 at 7.
        Map<Long, String> failed = RuleExecuteServiceHelper.executeBizRules(Collections.singletonList(
                RuleUtil.createRuleScript(M, M + 40, "CLEAR(SCOPE('BM" + M + "', D_Entity('E1')));")), args);
        assertTrue(failed.toString(), failed.isEmpty());
        assertNull(RuleFixture.value(M, "E1", "A1"));
        assertEquals("7", RuleFixture.value(M, "E2", "A1"));
        // A field name unknown to the model fails the rule, and the message comes back in the
        // failure map rather than as an exception.
        failed = RuleExecuteServiceHelper.executeBizRules(Collections.singletonList(
                RuleUtil.createRuleScript(M, M + 40, "CLEAR(SCOPE('BM" + M + "', D_Entity('E1')), 'Amount');")), args);
        assertTrue(failed.toString(), failed.values().iterator().next().contains("当前指定的字段【Amount】在模型中不存在。"));
    }

    @Test
    public void aScriptWithoutABusinessModelChecksItsFieldAsAMultiModelDoes() {
        Map<String, Object> args = new HashMap<>();
        args.put("bizRuleExecCommonParam", new BizRuleExecParam.BizRuleExecCommonParam().addCommonParamPair("Entity", M + 11, "E1"));
        // The script is made from model and domain only, so its target C('Account@A3') has no
        // business model; the test expects it checked as on a multidimensional model named null,
        // which fails.
        Map<Long, String> failed = RuleExecuteServiceHelper.executeBizRules(Collections.singletonList(RuleUtil.createRuleScript(M, M + 40,
                "RUNS(SCOPE('BM" + M + "', D_Entity('E1')), C('Account@A3') + '=' + C('BM" + M + "', 'Account@A1'));")), args);
        assertTrue(failed.toString(), failed.values().iterator().next().contains("多维模型“null”指定的“Account@A3”维度组合存在无效的内容。"));
    }

    @Test
    public void hooksOfTheSourceAppWrapTheRuleRun() {
        // Model M of app epbs has no provider; the emr model resolves to the emr aspect interface,
        // and running an empty rule list through it answers an empty map.
        assertNull(AspectServiceProvider.getRuleServiceProvider(M));
        assertEquals("kd.epm.emr.business.aspect.IEmrRuleExecuteAspectService", AspectServiceProvider.getRuleServiceProvider(HOOKED).getService().getName());
        Object result = new RuleExecuteService().executeWithAspectService(RuleExecuteParameter.create(Collections.emptyList(), new HashMap<>()),
                AspectServiceProvider.getRuleServiceProvider(HOOKED));
        assertEquals(Collections.emptyMap(), result);
    }

    @Test
    public void aRuleOfAnEmrModelComputesFromItsOwnEntities() {
        // Rule HOOKED+70 on the emr model sets A3 of E1 to A1 + A2 = 10 + 5 = 15, read and written
        // through the emr model's own rows.
        RuleFixture.rule(HOOKED, "emr", HOOKED + 70, 5, "RUNS(SCOPE('BM" + HOOKED + "', D_Entity('E1')), "
                + "C('Account@A3') + '=' + C('BM" + HOOKED + "', 'Account@A1') + '+' + C('BM" + HOOKED + "', 'Account@A2'));");
        Map<String, Object> args = new HashMap<>();
        args.put("bizRuleExecCommonParam", new BizRuleExecParam.BizRuleExecCommonParam().addCommonParamPair("Entity", HOOKED + 11, "E1"));
        assertEquals(Collections.emptyMap(), RuleExecuteServiceHelper.executeBizRules(Collections.singletonList(RuleUtil.createRuleScript(HOOKED, HOOKED + 70)), args));
        assertEquals("15", RuleFixture.value(HOOKED, "E1", "A3"));
    }

    /**
     * Passes only if call throws RuleException with exactly message; any other exception type
     * propagates and errors the test.
     */
    private static void expectRule(Runnable call, String message) {
        try {
            call.run();
            fail("no error: " + message);
        } catch (RuleException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
