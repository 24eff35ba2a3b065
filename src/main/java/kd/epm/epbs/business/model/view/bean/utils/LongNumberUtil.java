/*
 * Detects a repeated segment in a "!"-separated long number path.
 */
package kd.epm.epbs.business.model.view.bean.utils;

import java.util.HashSet;
import java.util.Set;

public class LongNumberUtil {
    /**
     * 是否有环
     */
    public static boolean isLoop(String longNumber) {
        String[] numbers = longNumber.split("!");
        Set<String> set = new HashSet<>(16);
        for (String str : numbers) {
            // Set.add returns false on a duplicate, so "a!b!a" returns true at the third segment
            // while "a!b!c" returns false.
            if(!set.add(str)){
                return true;
            }
        }
        return false;
    }
}
