/*
 * Resolves how joined results are selected, and defaults to PLUS whenever the name is empty or
 * unmatched.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

import kd.epm.epbs.common.util.StringUtils;

public enum JoinSelectTypeEnum {
    BIZ, SYS, PLUS,
    MERGE,// 合并匹配项
    UPSERT // 匹配No1补齐No2
    ;

    public static JoinSelectTypeEnum getBy(String name) {
        // An empty name skips the loop, and the lookup never throws.
        if (StringUtils.isEmpty(name)) {
            return PLUS;
        }
        for (JoinSelectTypeEnum info : JoinSelectTypeEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        return PLUS;
    }
}
