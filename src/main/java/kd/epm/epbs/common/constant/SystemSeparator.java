package kd.epm.epbs.common.constant;

/**
 * Separators the system writes into numbers and formulas.
 */
public class SystemSeparator {

    /**
     * Between the numbers of a member's ancestors in its long number.
     */
    public static final String LONGNUMBER_SEPARAROT = "!";

    /**
     * Between a dimension and its member in a formula parameter, e.g. "Entity.E01".
     */
    public static final String DIM_MEMB_SEPARATOR = ".";

    /**
     * Between an account and its analysis dimension in a formula parameter; it takes precedence
     * over the dimension-member separator.
     */
    public static final String ACCT_ANALYSIS_NUMBER = "#";

    /**
     * Quotes a formula parameter.
     */
    public static final String DOUBLE_QUOTATION_MARKS = "\"";

    private SystemSeparator() {
    }
}
