/*
 * Maps function names to formula model classes and handle classes, and runs Excel-style calls
 * through the calculation engine. The static initializer fills both maps once with upper-case
 * keys, and nothing else writes to them. Callers get a fresh model for each parsed call and a
 * fresh handle for each name. Names without an entry fall back to ExcelFunctionFormula and
 * ExcelFunctionCalculate, which reads the values already set on nested formulas and writes each
 * result or error back onto its formula.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.calculate.AbstractCalculate;
import kd.epm.epbs.business.formula.calculate.ICalculateHandle;
import kd.epm.epbs.business.formula.calculate.VCalculate;
import kd.epm.epbs.business.formula.calculate.annotation.CalculateHandle;
import kd.epm.epbs.business.rules.annotation.RuleFunction;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;

/**
 * Creates the formula model for a function name and the handle that calculates formulas of that
 * name. Names are case-insensitive. V has its own model and handle; C and the scope functions
 * have models only; any other name is an Excel function, evaluated by the formula engine.
 */
public class FormulaCalculateFactory {

    /**
     * Maps each name to a model class; the keys are upper case so the upper-cased lookups in
     * getFormulaModel match.
     */
    private static final Map<String, Class<? extends IFormula>> FORMULA_MODELS = new HashMap<>(16);

    /**
     * Maps each name to a handle class; only VCalculate is registered, so every other name is
     * calculated by ExcelFunctionCalculate.
     */
    private static final Map<String, Class<? extends ICalculateHandle>> CALCULATE_HANDLES = new HashMap<>(4);

    static {
        // V's key comes from its RuleFunction annotation; the others go under their NAME constants
        // or fixed text.
        registerModel(VFormula.class);
        FORMULA_MODELS.put(CFormula.NAME, CFormula.class);
        FORMULA_MODELS.put(ScopeFormula.NAME, ScopeFormula.class);
        FORMULA_MODELS.put(IncludeFormula.NAME, IncludeFormula.class);
        FORMULA_MODELS.put(ExcludeFormula.NAME, ExcludeFormula.class);
        FORMULA_MODELS.put(DimMemberFormula.NAME, DimMemberFormula.class);
        FORMULA_MODELS.put("ABS", ABSFormula.class);
        FORMULA_MODELS.put("ROUND", ROUNDFormula.class);
        registerHandle(VCalculate.class);
    }

    private static void registerModel(Class<? extends IFormula> clazz) {
        FORMULA_MODELS.put(clazz.getAnnotation(RuleFunction.class).value().toUpperCase(Locale.ENGLISH), clazz);
    }

    private static void registerHandle(Class<? extends ICalculateHandle> clazz) {
        CALCULATE_HANDLES.put(clazz.getAnnotation(CalculateHandle.class).value().toUpperCase(Locale.ENGLISH), clazz);
    }

    public static IFormula getFormulaModel(String name) {
        // An unknown name is not an error: it becomes an Excel function model named in upper case,
        // so sum gives SUM.
        Class<? extends IFormula> clazz = FORMULA_MODELS.get(name.toUpperCase(Locale.ENGLISH));
        if (clazz == null) {
            return new ExcelFunctionFormula(name.toUpperCase(Locale.ENGLISH));
        }
        try {
            // Each call builds a new instance, so callers never share parameters or values; a
            // failure becomes a KDBizException naming the class and cause.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", clazz.getName(), e.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends ICalculateHandle<?>> T getCalculateHandle(String name) {
        // The result is cast unchecked to the caller's T; ROUND has a model but no handle, so it
        // gets a new ExcelFunctionCalculate.
        Class<? extends ICalculateHandle> clazz = CALCULATE_HANDLES.get(name.toUpperCase(Locale.ENGLISH));
        if (clazz == null) {
            return (T) new ExcelFunctionCalculate();
        }
        try {
            return (T) clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", clazz.getName(), e.getMessage()));
        }
    }

    /**
     * An Excel function the formula engine evaluates (IF, SUM, MAX ...).
     */
    public static class ExcelFunctionFormula extends Formula {

        private final String name;

        public ExcelFunctionFormula(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isExcelSupport() {
            return true;
        }

        @Override
        public boolean iSParamCanAccExp(int index) {
            return true;
        }
    }

    /**
     * Evaluates each formula as NAME(args) with the calculation's engine: a nested formula's
     * argument is its value (calculated before, being deeper), a parsed argument is its text with
     * each call in it replaced by that call's code, any other argument is its text; the engine
     * resolves names and codes from the results.
     */
    public static class ExcelFunctionCalculate extends AbstractCalculate<IFormula> {

        @Override
        protected void execCalculate(List<IFormula> formulas) {
            for (IFormula formula : formulas) {
                StringJoiner call = new StringJoiner(",", formula.getName() + "(", ")");
                List<CharSequence> args = new ArrayList<>();
                // nestedError keeps the last nested argument in error; firstError is set only when
                // the first argument is a nested formula in error.
                Exception nestedError = null;
                Exception firstError = null;
                for (ParamItem item : formula.getParamList()) {
                    Object p = item.getParam();
                    if (p instanceof IFormula) {
                        Object v = ((IFormula) p).getValue();
                        if (v instanceof Exception) {
                            nestedError = (Exception) v;
                            if (args.isEmpty()) {
                                firstError = nestedError;
                            }
                        }
                        // A null or erroring value goes in as 0, which keeps the argument count.
                        args.add(literal(v));
                    } else if (p instanceof Expression) {
                        StringBuffer text = new StringBuffer();
                        ((Expression) p).outputEncodeExpr(text, FunctionExpr::getUUID);
                        args.add(text);
                    } else {
                        args.add(item.toString());
                    }
                }
                // Example: IFERROR(x,5) with x failed gives the args 0,5; replacing the first
                // makes IFERROR(5,5), so the result is 5. If a later argument failed with a
                // different error, the formula takes that error instead.
                if (firstError != null && "IFERROR".equals(formula.getName()) && args.size() > 1) {
                    if (nestedError != firstError) {
                        formula.setException(nestedError);
                        continue;
                    }
                    // the value is in error, so the result is the fallback: IFERROR(fallback,fallback)
                    args.set(0, args.get(1));
                }
                for (CharSequence arg : args) {
                    call.add(arg);
                }
                // Any other function with a nested argument in error skips the engine and takes
                // that error; IFERROR goes on when only a later argument failed, and reads that
                // argument as 0.
                if (nestedError != null && !"IFERROR".equals(formula.getName())) {
                    formula.setException(nestedError);
                    continue;
                }
                // An Exception returned by the engine becomes the formula's error; other values
                // are stored only on Formula instances, because IFormula has no value setter.
                Object value = _ctx.getCalculateService().getCalculateEngine().calculate(call.toString());
                if (value instanceof Exception) {
                    formula.setException((Exception) value);
                } else if (formula instanceof Formula) {
                    ((Formula) formula).setValue(value);
                }
            }
        }

        @Override
        protected void initFormula() {
        }

        private static String literal(Object v) {
            // Null and error values read as 0, and a BigDecimal is written without an exponent, so
            // 1E+3 gives 1000. Numbers and booleans use their own text, and anything else becomes
            // a double-quoted string with backslashes and quotes escaped, so a"b becomes "a\"b".
            if (v == null || v instanceof Exception) {
                return "0";
            }
            if (v instanceof BigDecimal) {
                return ((BigDecimal) v).toPlainString();
            }
            if (v instanceof Number || v instanceof Boolean) {
                return v.toString();
            }
            return "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
    }
}
