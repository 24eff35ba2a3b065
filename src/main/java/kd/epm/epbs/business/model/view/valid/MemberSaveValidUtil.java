/*
 * Checks the format of member numbers, throwing a KDBizException with a localized message on the
 * first broken rule. The exception is checkLongNumber, which returns its message instead.
 * checkNumber runs the base format rules first and then the reserved-word rules.
 */
package kd.epm.epbs.business.model.view.valid;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.constant.SystemSeparator;

public class MemberSaveValidUtil {

    /*
      校验长度、校验字符串,与不包含..以及结尾不能是._inv
     */
    public static final String regex = "^[A-Za-z0-9][\\w.-]*$";

    public static void checkBaseNumber(String number) {
        // The null test comes first, so later calls never see null. "A.B" passes, while "A..B" and
        // any 51-character number fail.
        if (number == null || number.length() > 50 || !Pattern.compile(regex).matcher(number).matches() || number.contains("..")) {
            throw new KDBizException(ResManager.loadKDString("编码：" +
                            "1、只能使用半角字符；" +
                            "2、只能使用数字、字母（不区分大小写）、小数点、下划线和减号组成，并且只能由数字、字母（不区分大小写）开头；" +
                            "3、两个小数点之间必须由其他字符隔开；" +
                            "4、最多录入50个字符。",
                    "MemberSaveValidUtil_4", "epm-epbs-business", new Object[0]));
        }
        // Case-insensitive, so "X._INV" is rejected too.
        if (number.toLowerCase().endsWith("._inv")) {
            throw new KDBizException(
                    ResManager.loadKDString("编码不能以._inv结尾。","MemberSaveValidUtil_5", "epm-epbs-business", new Object[0]));
        }
    }

    /**
     * The order matters: checkMemberKeyWords dereferences number without a null test, and
     * checkBaseNumber rejects null first.
     */
    public static void checkNumber(String number) {
        checkBaseNumber(number);
        checkMemberKeyWords(number);
    }

    public static void checkMemberKeyWords(String number) {
        // Reserved words must match the whole number, ignoring case. "ALL" is rejected while
        // "ALL1" passes.
        if (number.equalsIgnoreCase("all")
                || number.equalsIgnoreCase("other")
                || number.equalsIgnoreCase("none")
                || number.equalsIgnoreCase("null")
                || number.equalsIgnoreCase("rnone")) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "%s为保留字，不允许使用。",
                    "MemberSaveValidUtil_2", "epm-epbs-business", new Object[0]), number));
        } else if (number.toLowerCase().startsWith("from")) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString(
                            "编码不允许使用“%1$s”、“%2$s”开头，请修改后重试。",
                            "MemberSaveValidUtil_7", "epm-epbs-business", new Object[0]), "From", "RTotal"));
        } else if (number.toLowerCase().startsWith("rtotal")) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString(
                            "编码不允许使用“%s”结尾，请修改后重试。",
                            "MemberSaveValidUtil_8", "epm-epbs-business", new Object[0]), "RTotal"));
        }
    }

    /**
     * Returns an error message, or null when the joined long number fits. The length counts the
     * separator, so a 1990-character parent plus a 10-character number exceeds 2000 only if the
     * separator is non-empty.
     */
    public static String checkLongNumber(String parentLongNumber, String number) {
        String longNumber = parentLongNumber + SystemSeparator.LONGNUMBER_SEPARAROT + number;
        if (longNumber.length() > 2000) {
            return ResManager.loadKDString("长编码长度超过2000个字符，请检查层级是否过多。", "MemberSaveValidUtil_3", "epm-epbs-business", new Object[]{});
        }
        return null;
    }

}
