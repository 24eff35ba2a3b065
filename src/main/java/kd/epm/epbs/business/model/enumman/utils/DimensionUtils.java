/*
 * Validates a dimension member code, returning a localized error message when the code is rejected
 * or null when it is accepted.
 */
package kd.epm.epbs.business.model.enumman.utils;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

public class DimensionUtils {


    public static final Set<String> OLAP_NOT_ALLOW_NUMBER = Collections.unmodifiableSet(Sets.newHashSet("all", "other", "none", "null"));

    /**
     * The lookahead only rejects a leading underscore; leading dots and hyphens are rejected
     * separately in checkNumber.
     */
    public static final String dimNumRegEx = "^(?!_)[-a-zA-Z0-9_.]+$";


    /**
     * Reserved words are checked first, then the pattern. "ALL" fails the first check; "a..b"
     * matches the regex but fails the ".." test; ".a" fails the startsWith test. A null number
     * passes the reserved-word check, then throws in matcher.
     */
    public static String checkNumber(String number) {

        if (isNotAllowNumber(number)) {
            return ResManager.loadKDString("维度成员编码不可为多维库保留字段all、other、none、null。",
                    "DimensionUtils_1", "fi-bcm-common");
        }

        Pattern pattern = Pattern.compile(dimNumRegEx);
        Matcher matcher = pattern.matcher(number);

        if (!matcher.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            return ResManager.loadKDString("维度成员编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "DimensionUtils_2", "fi-bcm-common");
        }
        return null;
    }

    public static boolean isNotAllowNumber(String number) {
        // The comparison ignores case, so "None" and "NULL" are also reserved.
        return OLAP_NOT_ALLOW_NUMBER.stream().anyMatch(n -> n.equalsIgnoreCase(number));
    }

}
