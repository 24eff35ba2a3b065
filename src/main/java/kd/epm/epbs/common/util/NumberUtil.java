package kd.epm.epbs.common.util;

import java.math.BigDecimal;

/**
 * Checks on numbers and number text.
 */
public class NumberUtil {

    /**
     * Whether the text is only digits (at least one).
     */
    public static boolean isDigits(String text) {
        return StringUtils.isNumeric(text);
    }

    /**
     * Whether the id is set: not null and not 0.
     */
    public static boolean isNotNull(Long value) {
        return value != null && value != 0L;
    }

    public static boolean isBigDecimal(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
