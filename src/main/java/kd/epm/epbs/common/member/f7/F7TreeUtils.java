package kd.epm.epbs.common.member.f7;

import java.util.Map;

import kd.epm.epbs.common.tree.ShowTypeEnum;

/**
 * Helpers of the member picker's trees.
 */
public class F7TreeUtils {

    /**
     * The text of a node for the row's number and name, as the show type asks.
     */
    public static String nodeShowType(Map<String, Object> map, ShowTypeEnum showType) {
        Object number = map.get("number");
        Object name = map.get("name");
        if (showType == ShowTypeEnum.NUMBER) {
            return String.valueOf(number);
        }
        if (showType == ShowTypeEnum.NAME) {
            return String.valueOf(name);
        }
        return number + " " + name;
    }
}
