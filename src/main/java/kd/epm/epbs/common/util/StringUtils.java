/*
 * Null-tolerant string checks, thin delegations to Apache Commons Lang StringUtils and an MD5
 * helper from Commons Codec. Every method is static and independent, and no state is shared
 * between calls.
 */
package kd.epm.epbs.common.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        // Null counts the same as "", but whitespace counts as content, so " " is not empty.
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        // String.trim drops every char up to U+0020, so null, "" and "\t\n " are all blank.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean isNumeric(String str) {
        // Null and "" are never numeric. A sign, point or space gives false, so "-1" and "1.5" are
        // rejected. Character.isDigit also accepts non-ASCII decimal digits, and length is
        // unbounded, so a true result does not mean the text fits in a long.
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces at most max occurrences of search (all when max is negative).
     */
    public static String replace(String text, String search, String replacement, int max) {
        return org.apache.commons.lang3.StringUtils.replace(text, search, replacement, max);
    }

    public static String replaceIgnoreCase(String text, String search, String replacement) {
        return org.apache.commons.lang3.StringUtils.replaceIgnoreCase(text, search, replacement);
    }

    public static boolean startsWithAny(String str, String... prefixes) {
        return org.apache.commons.lang3.StringUtils.startsWithAny(str, prefixes);
    }

    public static String substringAfterLast(String str, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(str, separator);
    }

    public static String substringBeforeLast(String str, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBeforeLast(str, separator);
    }

    /**
     * The MD5 digest of the text's UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String stringToMD5(String str) {
        // Null is hashed as the empty string, so null and "" give the same digest.
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(str == null ? "" : str);
    }
}
