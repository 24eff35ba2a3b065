/*
 * Each constant holds a String.format template for one rule-script element. supplyScript fills in
 * the parameters in the order given.
 */
package kd.epm.epbs.business.rules.support.scriptbuild;

public enum RuleScriptElementEnum implements RuleScriptElement<String> {

    SCRIPT_ELEMENT_MEMBER("D_%s('%s')"),

    SCRIPT_ELEMENT_MEMBERS("D_%s([%s])"),

    SCRIPT_ELEMENT_MEMBER_WITH_VIEW("D_%s('%s','%s')"),

    SCRIPT_ELEMENT_MEMBERS_WITH_VIEW("D_%s('%s',[%s])"),

    SCRIPT_ELEMENT_MEMBER_LIST("MEMBERLIST(%s,'%s')"),

    SCRIPT_ELEMENT_SCOPE("SCOPE('%s',%s)"),

    SCRIPT_ELEMENT_SCOPE_ONLY_BIZMODEL("SCOPE('%s')"),

    SCRIPT_ELEMENT_CLEAR("CLEAR(%s)"),

    SCRIPT_ELEMENT_ROUND("ROUND('%s',%s)"),

    SCRIPT_ELEMENT_C_EXPRESSION("C('%s')"),

    SCRIPT_ELEMENT_V_EXPRESSION("v('%s')"),

    SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION("C(%s)"),

    SCRIPT_ELEMENT_RUNS("RUNS('%s')"),

    SCRIPT_ELEMENT_RUNS_WITH_SCOPE("RUNS('%s','%s')");

    private final String scriptTemplate;

    RuleScriptElementEnum(String scriptTemplate) {
        this.scriptTemplate = scriptTemplate;
    }

    @Override
    public String supplyScript(Object... params) {
        // A SCOPE call with only a bizmodel, or with an empty second value, falls back to the
        // one-argument template. Without this, one parameter would be too few for SCOPE('%s',%s).
        // For example, ("BM01","") gives SCOPE('BM01'), and format ignores the unused extra
        // argument.
        if (this == SCRIPT_ELEMENT_SCOPE && (params.length == 1 || (params.length == 2 && params[1].equals("")))) {
            return SCRIPT_ELEMENT_SCOPE_ONLY_BIZMODEL.supplyScript(params);
        }
        return String.format(scriptTemplate, params);
    }
}
