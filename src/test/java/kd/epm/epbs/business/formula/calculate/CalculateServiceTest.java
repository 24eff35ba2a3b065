/*
 * Checks CalculateService.singleCalculate on Excel-style formulas, with and without model data. It
 * returns a parse or query failure as the result value instead of throwing, and it evaluates V
 * references nested inside functions and operators.
 */
package kd.epm.epbs.business.formula.calculate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.business.rules.RuleFixture;

public class CalculateServiceTest {

    @Test
    public void excelFormulaWithRoundAndIfError() {
        Object v = new CalculateService(new CalContext()).singleCalculate("ROUND(10/3,2)+IFERROR(1/0,5)");
        // ROUND(10/3,2) gives 3.33 and IFERROR(1/0,5) gives 5, so the sum is 8.33. compareTo
        // ignores scale, so 8.330 also passes.
        assertEquals(0, new BigDecimal("8.33").compareTo(new BigDecimal(v.toString())));
    }

    @Test
    public void parseErrorComesBackWithTheCodesMessage() {
        Object v = new CalculateService(new CalContext()).singleCalculate("ROUND(10/3,");
        // The parse failure is the returned value, not a thrown exception.
        assertTrue(v instanceof Exception);
        assertEquals("公式“ROUND(10/3,”在第12个字符处有误。", ((Exception) v).getMessage());
    }

    @Test
    public void aVInsideAnExcelFunctionIsComputed() {
        long m = 8800;
        RuleFixture.model(m);
        // Marks the relation model entity rows of business model m + 50 with the data type and
        // dimension type that the V evaluation reads.
        RuleFixture.sql("update t_epbs_relationmodelentity set fdatatye = '2', ftype = '1', fmddimtype = '1' where fbizmodelid = ?", m + 50);
        // The context carries the model id m and m + 11.
        CalContext ctx = new CalContext(m, m + 11, 0, 0, null);
        ctx.setProperty("mainDim", "Entity");
        Object v = new CalculateService(ctx).singleCalculate("ROUND(V(\"BM8800\",\"Account.A1\")/3,1)");
        // ROUND(x/3,1) gives 3.3 for any cell value x from 9.75 up to, but not including, 10.05.
        assertEquals("3.3", String.valueOf(v));
        // a V under an operator inside a function nested in another
        v = new CalculateService(ctx).singleCalculate("ABS(-ROUND(V(\"BM8800\",\"Account.A1\")/3,1))");
        assertEquals("3.3", String.valueOf(v));
        // on a relation model; a relation query that fails reaches the caller instead of leaving the V empty
        RuleFixture.relation(m);
        v = new CalculateService(ctx).singleCalculate("V(\"RM8800\",\"Entity.E1\",\"Amount\")");
        assertEquals(0, new BigDecimal("30").compareTo(new BigDecimal(v.toString())));
        v = new CalculateService(ctx).singleCalculate("V(\"RM8800\",\"Entity.E1\",\"Nope\")");
        // An unknown field "Nope" comes back as an Exception value instead of an empty value, and
        // the assert message prints it.
        assertTrue(String.valueOf(v), v instanceof Exception);
    }
}
