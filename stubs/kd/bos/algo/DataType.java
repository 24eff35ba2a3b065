// Stand-in for the platform's algo data types, each with its Java class and H2 column type.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType StringType = new DataType("String", String.class, "VARCHAR", 1);
    public static final DataType LongType = new DataType("Long", Long.class, "BIGINT", 3);
    public static final DataType IntegerType = new DataType("Integer", Integer.class, "INT", 2);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class, "DECIMAL(38,10)", 5);
    public static final DataType DoubleType = new DataType("Double", Double.class, "DOUBLE PRECISION", 4);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class, "BOOLEAN", 8);
    public static final DataType DateType = new DataType("Date", Date.class, "TIMESTAMP", 6);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class, "TIMESTAMP", 7);
    public static final DataType AnyType = new DataType("Any", Object.class, "JAVA_OBJECT", 0);
    public static final DataType NullType = new DataType("Null", Object.class, "VARCHAR", 9);
    public static final DataType UnknownType = new DataType("Unknown", Object.class, "JAVA_OBJECT", 10);

    /** The type's number, which callers switch on: 1 string, 2 integer, 3 long, 4 double, 5 decimal, 6 date. */
    public final int ordinal;
    private final String name;
    private final Class<?> javaType;
    private final String sqlType;

    private DataType(String name, Class<?> javaType, String sqlType, int ordinal) {
        this.ordinal = ordinal;
        this.name = name;
        this.javaType = javaType;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public String getSqlType() {
        return sqlType;
    }

    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT: return LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return IntegerType;
            case Types.DECIMAL: case Types.NUMERIC: return BigDecimalType;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return DoubleType;
            case Types.BOOLEAN: case Types.BIT: return BooleanType;
            case Types.DATE: return DateType;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return TimestampType;
            case Types.VARCHAR: case Types.CHAR: case Types.CLOB: case Types.LONGVARCHAR: case Types.NVARCHAR: return StringType;
            default: return AnyType;
        }
    }

    public static DataType fromJavaType(Class<?> type) {
        for (DataType t : new DataType[]{StringType, LongType, IntegerType, BigDecimalType, DoubleType, BooleanType, TimestampType, DateType}) {
            if (t.javaType.isAssignableFrom(type)) {
                return t;
            }
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }

    private Object readResolve() {
        for (DataType t : new DataType[]{StringType, LongType, IntegerType, BigDecimalType, DoubleType, BooleanType, DateType,
                TimestampType, AnyType, NullType, UnknownType}) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return this;
    }
}
