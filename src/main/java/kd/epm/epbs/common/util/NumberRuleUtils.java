package kd.epm.epbs.common.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * The suite's rule for numbers: half-width letters, digits, "_", "." and "-" only; not starting
 * with "_", "." or "-"; no two dots in a row.
 */
public class NumberRuleUtils {

    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_.-]*$");

    public static boolean checkNumber(String number) {
        return number != null && NUMBER_PATTERN.matcher(number).matches() && !number.contains("..");
    }

    /**
     * The rule as shown to the user when a number breaks it.
     */
    public static String getMessage() {
        return ResManager.loadKDString("编码仅可包含半角字母、数字、下划线、点号和横线，不能以下划线、点号或横线开头，且点号不能连续。",
                "NumberRuleUtils_1", "epm-epbs-common");
    }
}
