/*
 * Resolves a built-in script function from its name, ignoring case.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

/**
 * @description: 脚本步骤支持的预置函数
 */
public enum ScriptFuncEnum {
    // 多维表引用
    COLASMD,
    // 条件判断
    IF,
    // 字符串操作
    SUBSTRING, UPPER, LOWER, CONCAT, TRIM,
    // 日期函数
    NOW, DATE_FORMAT,
    // 数学函数
    ABS, ROUND,
    // 求字符串长度
    LEN;

    public static ScriptFuncEnum getBy(String name) {
        for (ScriptFuncEnum info : ScriptFuncEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // Returns null instead of throwing, so a null result marks a name that is not a built-in
        // function.
        return null;
    }
}
