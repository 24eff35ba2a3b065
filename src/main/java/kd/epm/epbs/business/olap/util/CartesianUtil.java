/*
 * Builds every combination that takes one string from each input array, growing a list of prefixes
 * one array at a time.
 */
package kd.epm.epbs.business.olap.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 笛卡尔积
 */
public class CartesianUtil {

    /**
     * 按数组顺序求笛卡尔积，第一个数组变化最慢。例如 [a1,a2] 与 [b1] 得到 (a1,b1)、(a2,b1)。
     * 任一数组为null或为空时结果为空
     */
    public static List<List<String>> cartesianProduct(String[][] arrays) {
        List<List<String>> result = new ArrayList<>();
        if (arrays == null || arrays.length == 0) {
            return result;
        }
        // Starting from one empty prefix lets the first array produce its single-element
        // combinations.
        result.add(new ArrayList<>(arrays.length));
        for (String[] array : arrays) {
            if (array == null || array.length == 0) {
                return new ArrayList<>();
            }
            // Sized exactly: for example, 2 prefixes times 3 values give 6 combinations, and each
            // combination copies its prefix, so no list is shared between combinations.
            List<List<String>> next = new ArrayList<>(result.size() * array.length);
            for (List<String> prefix : result) {
                for (String value : array) {
                    List<String> combination = new ArrayList<>(prefix);
                    combination.add(value);
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }
}
