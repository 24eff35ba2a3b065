/*
 * Pairs simple emptiness and length checks with localized messages. Each message is loaded through
 * ResManager with a resource key in "epm-epbs-common" and Chinese default text. Callers test a
 * value with isNUll or isExceedLimit, then pick the matching message.
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Checks of base information (number, name, description) and the messages for them.
 */
public class ValidateMsgUtils {

    public static boolean isNUll(String text) {
        // Null and whitespace-only text both count as missing.
        return text == null || text.trim().isEmpty();
    }

    public static boolean isExceedLimit(String text, int limit) {
        // Null never exceeds the limit. Length counts UTF-16 units: with limit 3, "abcd" exceeds,
        // and one supplementary character counts as 2.
        return text != null && text.length() > limit;
    }

    public static String getNumberIsNull() {
        return ResManager.loadKDString("编码不能为空。", "ValidateMsgUtils_1", "epm-epbs-common");
    }

    public static String getNumberIsExceedLimit() {
        return ResManager.loadKDString("编码长度超过限制。", "ValidateMsgUtils_2", "epm-epbs-common");
    }

    public static String getNameIsNull() {
        return ResManager.loadKDString("名称不能为空。", "ValidateMsgUtils_3", "epm-epbs-common");
    }

    public static String getNameIsExceedLimit() {
        return ResManager.loadKDString("名称长度超过限制。", "ValidateMsgUtils_4", "epm-epbs-common");
    }

    public static String getDescIsExceedLimit() {
        return ResManager.loadKDString("描述长度超过限制。", "ValidateMsgUtils_5", "epm-epbs-common");
    }
}
