package kd.epm.epbs.common.enums;

import java.math.BigDecimal;

/**
 * Data types of a business model's fields, by the code stored on the field (datatye) and shown
 * in parentheses on the import sheet, e.g. "文本(2)"; each with the column type its table gets.
 */
public enum BizModelErDataTypeEnum {

    NUMBER("1", new MultiLangEnumBridge("数值", "BizModelErDataTypeEnum_1", "epm-epbs-common"), DbFieldDateTypeEnum.DECIMAL),

    STRING("2", new MultiLangEnumBridge("文本", "BizModelErDataTypeEnum_2", "epm-epbs-common"), DbFieldDateTypeEnum.VARCHAR),

    DATETIME("3", new MultiLangEnumBridge("日期", "BizModelErDataTypeEnum_3", "epm-epbs-common"), DbFieldDateTypeEnum.DATETIME),

    CURRENCY("4", new MultiLangEnumBridge("金额", "BizModelErDataTypeEnum_4", "epm-epbs-common"), DbFieldDateTypeEnum.DECIMAL),

    RATIO("5", new MultiLangEnumBridge("比例", "BizModelErDataTypeEnum_5", "epm-epbs-common"), DbFieldDateTypeEnum.DECIMAL),

    ENUMTP("6", new MultiLangEnumBridge("枚举", "BizModelErDataTypeEnum_6", "epm-epbs-common"), DbFieldDateTypeEnum.VARCHAR),

    LONG("7", new MultiLangEnumBridge("长整型", "BizModelErDataTypeEnum_7", "epm-epbs-common"), DbFieldDateTypeEnum.LONG),

    INTEGER("8", new MultiLangEnumBridge("整型", "BizModelErDataTypeEnum_8", "epm-epbs-common"), DbFieldDateTypeEnum.INTEGER);

    /**
     * Value a text field holds in place of null.
     */
    private static final String DEF_STRING_VALUE = " ";

    private final String code;

    private final MultiLangEnumBridge desc;

    private final DbFieldDateTypeEnum dbFieldDateTypeEnum;

    BizModelErDataTypeEnum(String code, MultiLangEnumBridge desc, DbFieldDateTypeEnum dbFieldDateTypeEnum) {
        this.code = code;
        this.desc = desc;
        this.dbFieldDateTypeEnum = dbFieldDateTypeEnum;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    /**
     * The column type a field of this type has.
     */
    public DbFieldDateTypeEnum getDbFieldDateTypeEnum() {
        return dbFieldDateTypeEnum;
    }

    /**
     * The column type the field's table gets for this type, the one a stored field is compared
     * with when its type changes.
     */
    public DbFieldDateTypeEnum getRealDbFieldDateTypeEnum() {
        return dbFieldDateTypeEnum;
    }

    public boolean isNumberOrCurrency() {
        return this == NUMBER || this == CURRENCY;
    }

    /**
     * Number, currency and ratio: the types held as decimals.
     */
    public boolean isDecimal() {
        return isNumberOrCurrency() || this == RATIO;
    }

    /**
     * Any numeric type, the whole-number ones included.
     */
    public boolean isDigital() {
        return isDecimal() || this == LONG || this == INTEGER;
    }

    public boolean isDate() {
        return this == DATETIME;
    }

    /**
     * Text and enumerated values, both held as text.
     */
    public boolean isString() {
        return this == STRING || this == ENUMTP;
    }

    /**
     * The value a field of this type holds in place of null, or null for dates, which have none.
     */
    public Object getDefValue() {
        if (isDecimal()) {
            return BigDecimal.ZERO;
        }
        if (this == LONG) {
            return 0L;
        }
        if (this == INTEGER) {
            return 0;
        }
        if (isString()) {
            return DEF_STRING_VALUE;
        }
        return null;
    }

    /**
     * The type of the given code, or null when there is none.
     */
    public static BizModelErDataTypeEnum getBizModelErTypeEnum(String code) {
        for (BizModelErDataTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The first type whose column has the given type name; a column type that none has (text,
     * boolean ...) is taken as text.
     */
    public static BizModelErDataTypeEnum getByDbFieldDateTypeEnum(String dbFieldDateType) {
        for (BizModelErDataTypeEnum e : values()) {
            if (e.dbFieldDateTypeEnum.getNumber().equalsIgnoreCase(dbFieldDateType)) {
                return e;
            }
        }
        if (DbFieldDateTypeEnum.BIGDECIMAL.getNumber().equalsIgnoreCase(dbFieldDateType)) {
            return NUMBER;
        }
        return STRING;
    }

    public static boolean isDecimal(String code) {
        BizModelErDataTypeEnum type = getBizModelErTypeEnum(code);
        return type != null && type.isDecimal();
    }

    /**
     * Number or currency, the decimal types other than ratio.
     */
    public static boolean isDecimalNoRatio(String code) {
        BizModelErDataTypeEnum type = getBizModelErTypeEnum(code);
        return type != null && type.isNumberOrCurrency();
    }
}
