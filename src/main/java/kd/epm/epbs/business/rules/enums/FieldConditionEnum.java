/*
 * Lists the comparison operators for field conditions, each with a string code, its SQL-style
 * operator text, the operator that negates it, and a localized label. `isExclude` is true only for
 * the negative operators `NOT_EQUAL`, `NOT_IN` and `IS_NOT_NULL`. The static lookups search the
 * constants in declaration order by code or by operator text, and they differ only in what they
 * return when nothing matches.
 */
package kd.epm.epbs.business.rules.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum FieldConditionEnum {

    EQUAL("0", "="
            , "!="
            , new MultiLangEnumBridge("等于", "FieldConditionEnum_1", "epm-epbs-business")),

    IN("1", "in"
            , "not in", new MultiLangEnumBridge("在...中", "FieldConditionEnum_2", "epm-epbs-business")),

    LIKE("2", "like"
            , "not like"
            , new MultiLangEnumBridge("模糊匹配", "FieldConditionEnum_3", "epm-epbs-business")),

    MORETHAN("3", ">"
            , "<="
            ,new MultiLangEnumBridge("大于", "FieldConditionEnum_4", "epm-epbs-business")
            ),

    LESSTHAN("4", "<"
            , ">="
            , new MultiLangEnumBridge("小于", "FieldConditionEnum_5", "epm-epbs-business")),

    NOT_EQUAL("5", "!="
            , "="
            , new MultiLangEnumBridge("不等于", "FieldConditionEnum_6", "epm-epbs-business"),
            true),

    NOT_IN("6", "not in"
            , "in"
            , new MultiLangEnumBridge("不在...中", "FieldConditionEnum_7", "epm-epbs-business")
            , true),

    IS_NULL("7", "is null"
            , "is not null"
            , new MultiLangEnumBridge("为空", "FieldConditionEnum_8", "epm-epbs-business")),

    IS_NOT_NULL("8", "is not null"
            , "is null"
            , new MultiLangEnumBridge("不为空", "FieldConditionEnum_9", "epm-epbs-business")
            , true),

    ;
    private final String code;
    private final String condition;
    /**
     * Holds the operator that negates `condition`, e.g. `MORETHAN` ">" pairs with "<=", and
     * `IS_NULL` with "is not null".
     */
    private String exceptCondition;
    private MultiLangEnumBridge multiLangEnumBridge;
    private boolean isExclude = false;
    /**
     * Leaves `exceptCondition` and the label null and `isExclude` false; every constant here uses
     * one of the longer constructors.
     */
    FieldConditionEnum(String code, String condition) {
        this.code = code;
        this.condition = condition;
    }

    FieldConditionEnum(String code, String condition, String exceptCondition,MultiLangEnumBridge multiLangEnumBridge) {
        this.code = code;
        this.condition = condition;
        this.exceptCondition = exceptCondition;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    FieldConditionEnum(String code, String condition, String exceptCondition, MultiLangEnumBridge multiLangEnumBridge, boolean isExclude) {
        this.code = code;
        this.condition = condition;
        this.exceptCondition = exceptCondition;
        this.multiLangEnumBridge = multiLangEnumBridge;
        this.isExclude = isExclude;
    }


    public String getCode() {
        return code;
    }


    public String getCondition() {
        return condition;
    }

    public String getExceptCondition() {
        return exceptCondition;
    }

    public MultiLangEnumBridge getMultiLangEnumBridge() {
        return multiLangEnumBridge;
    }

    public boolean isExclude() {
        return isExclude;
    }

    /**
     * An unknown or null code falls back to `EQUAL` instead of failing, e.g. "9" gives `EQUAL`.
     */
    public static FieldConditionEnum getEnumFromCode(String code) {
        for (FieldConditionEnum value : FieldConditionEnum.values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return EQUAL;
    }

    /**
     * Use this variant when an unknown code must be detectable; it returns null instead of a
     * default.
     */
    public static FieldConditionEnum getEnumFromCodeOrNull(String code) {
        for (FieldConditionEnum value : FieldConditionEnum.values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Matches the exact operator text, case-sensitive, so "!=" gives `NOT_EQUAL` and "not in"
     * gives `NOT_IN`. Unmatched text such as "NOT IN" falls back to `IN`.
     */
    public static FieldConditionEnum getEnumFromCondition(String condition) {
        for (FieldConditionEnum value : FieldConditionEnum.values()) {
            if (value.condition.equals(condition)) {
                return value;
            }
        }
        return IN;
    }
}
