package kd.epm.epbs.business.rules.support.formulas;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The functions a rule expression may call, by name (case-insensitive), with their formula models.
 */
public class FormulaRegister {

    private static final Map<String, Class<? extends IFormula>> RULE_SUPPORT_FORMULAS = new HashMap<>(8);

    static {
        RULE_SUPPORT_FORMULAS.put("ABS", ABSFormula.class);
        RULE_SUPPORT_FORMULAS.put("ROUND", ROUNDFormula.class);
    }

    /**
     * The text may carry the opening bracket of the call, e.g. "ROUND(".
     */
    public static boolean existFormula(String text) {
        return RULE_SUPPORT_FORMULAS.containsKey(toName(text));
    }

    public static Class<? extends IFormula> getRuleSupportFormulaModelClazz(String text) {
        return RULE_SUPPORT_FORMULAS.get(toName(text));
    }

    private static String toName(String text) {
        if (text == null) {
            return null;
        }
        String name = text.trim();
        int pos = name.indexOf('(');
        if (pos >= 0) {
            name = name.substring(0, pos).trim();
        }
        return name.toUpperCase(Locale.ENGLISH);
    }
}
