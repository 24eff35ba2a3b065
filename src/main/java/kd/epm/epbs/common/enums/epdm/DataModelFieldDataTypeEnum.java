package kd.epm.epbs.common.enums.epdm;

import kd.bos.algo.DataType;

/**
 * Data types of a data model's fields, by the type name the model stores for a field (in any
 * case), with the data-set type its values are read as.
 */
public enum DataModelFieldDataTypeEnum {

    VARCHAR("varchar", DataType.StringType, false),

    TEXT("text", DataType.StringType, false),

    LONG("long", DataType.LongType, true),

    BIGINT("bigint", DataType.LongType, true),

    INTEGER("integer", DataType.IntegerType, true),

    DECIMAL("decimal", DataType.BigDecimalType, true),

    BIGDECIMAL("bigdecimal", DataType.BigDecimalType, true),

    DOUBLE("double", DataType.DoubleType, true),

    DATETIME("datetime", DataType.DateType, false),

    BOOLEAN("boolean", DataType.BooleanType, false);

    private final String code;

    private final DataType algoDataType;

    private final boolean numberType;

    DataModelFieldDataTypeEnum(String code, DataType algoDataType, boolean numberType) {
        this.code = code;
        this.algoDataType = algoDataType;
        this.numberType = numberType;
    }

    public DataType toAlgoDataType() {
        return algoDataType;
    }

    /**
     * The type of the given name, in any case, or null when the model knows no such type.
     */
    public static DataModelFieldDataTypeEnum getBy(String code) {
        for (DataModelFieldDataTypeEnum e : values()) {
            if (e.code.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Whether the given type name is a numeric type, whose values can be summed.
     */
    public static boolean isNumberType(String code) {
        DataModelFieldDataTypeEnum type = getBy(code);
        return type != null && type.numberType;
    }
}
