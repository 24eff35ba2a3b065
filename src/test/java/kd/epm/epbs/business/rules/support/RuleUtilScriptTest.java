/*
 * Binds designer JSON with Jackson, after swapping single quotes for double, into scope and
 * expression objects and checks the script text RuleUtil builds from them. The last test checks
 * the SCOPE template of RuleScriptElementEnum on its own. Each test builds its own input and
 * checks its result in the same method.
 */
package kd.epm.epbs.business.rules.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.scriptbuild.RuleScriptElementEnum;

/**
 * Designer settings (Jackson-bound JSON, as the designer sends them) turned into rule script.
 */
public class RuleUtilScriptTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static <T> T read(String json, TypeReference<T> type) throws Exception {
        // Lets test JSON use single quotes; a single quote inside a value would be turned as well.
        return MAPPER.readValue(json.replace('\'', '"'), type);
    }

    @Test
    public void scopeAndExpressionBecomeScript() throws Exception {
        List<RuleScopeDim> scope = read("[{'Number':'Entity','Members':[{'Id':1,'Number':'E1','Range':'10','Type':'member','ViewNumber':'EV'}],"
                + "'excepts':[{'Id':2,'Number':'E2','Range':'50','Type':'member','ViewNumber':'EV'}]}]", new TypeReference<List<RuleScopeDim>>() { });
        // Without a model, members become INCLUDE and excepts EXCLUDE, each as DIMMEMBER(view,
        // number, range, type).
        assertEquals("SCOPE(INCLUDE('Entity',DIMMEMBER('EV','E1','10','member')),EXCLUDE('Entity',DIMMEMBER('EV','E2','50','member')))",
                RuleUtil.convertScope2Js(scope));
        // With a model, each member becomes D_Entity(view, number) and excepts go into
        // .except(MEMBERLIST(..., 'H')), without range or type.
        assertEquals("SCOPE('M1',D_Entity('EV','E1')).except(MEMBERLIST(D_Entity('EV','E2'),'H'))", RuleUtil.convertScope2Js("M1", scope));
        List<RuleExpressionItem> expression = read("[{'NodeType':'Dim','FactorFlag':'Target','Factors':[{'Number':'Account','Members':[{'Number':'A3'}]}]},"
                + "{'NodeType':'Operator','Text':'='},{'NodeType':'Dim','FactorFlag':'Source','Model':{'Number':'BM'},'Factors':[{'Number':'Account','Members':[{'Number':'A1'}]}]},"
                + "{'NodeType':'Operator','Text':'*2'}]", new TypeReference<List<RuleExpressionItem>>() { });
        // The target becomes C(Account@A3), the source with model BM becomes C(BM,Account@A1), and
        // operator text is appended as typed, all inside one RUNS string.
        assertEquals("RUNS('C(Account@A3)=C(BM,Account@A1)*2');", RuleUtil.convertExpression2Js(expression));
    }

    @Test
    public void expressionWithoutEqualsIsRefused() throws Exception {
        // A target alone has no =, so the conversion throws KDBizException naming the expression.
        List<RuleExpressionItem> expression = read("[{'NodeType':'Dim','FactorFlag':'Target','Factors':[{'Number':'Account','Members':[{'Number':'A3'}]}]}]",
                new TypeReference<List<RuleExpressionItem>>() { });
        try {
            RuleUtil.convertExpression2Js(expression);
            fail();
        } catch (KDBizException e) {
            assertEquals("表达式C('Account@A3')必须是左右等式。", e.getMessage());
        }
    }

    @Test
    public void scopeTemplateFallsBackToTheModelAlone() {
        // An empty member part yields SCOPE with the model alone and no trailing comma.
        assertEquals("SCOPE('M1')", RuleScriptElementEnum.SCRIPT_ELEMENT_SCOPE.supplyScript("M1", ""));
        assertEquals("SCOPE('M1',D_Entity('E1'))", RuleScriptElementEnum.SCRIPT_ELEMENT_SCOPE.supplyScript("M1", "D_Entity('E1')"));
    }
}
