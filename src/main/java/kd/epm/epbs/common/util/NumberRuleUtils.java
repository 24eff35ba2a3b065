package kd.epm.epbs.common.util;

import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

    /**
     * The rule for numbers of base data and enumeration items: half-width letters, digits, "_",
     * "." and "-", beginning with a letter or a digit.
     */
    public static boolean checkNumberV2(String number) {
        return number != null && NUMBER_PATTERN.matcher(number).matches();
    }

    public static String getMessageV2() {
        return ResManager.loadKDString("编码仅可包含半角字母、数字、下划线、点号和横线，且须以字母或数字开头。",
                "NumberRuleUtils_3", "epm-epbs-common");
    }

    /**
     * The message to show when another record of the entity already has the number; empty when
     * none has.
     */
    public static Optional<String> checkIfRepeat(String entity, String number, Long id) {
        QFilter qf = new QFilter("number", "=", number);
        if (id != null && id != 0L) {
            qf.and("id", "!=", id);
        }
        if (QueryServiceHelper.exists(entity, qf.toArray())) {
            return Optional.of(String.format(ResManager.loadKDString("编码“%s”已存在。", "NumberRuleUtils_2", "epm-epbs-common"), number));
        }
        return Optional.empty();
    }
}
