// Stand-in for the platform's column description: name, JDBC type and precision of a column.
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final int jdbcDataType;
    private final int dataPrecision;
    private final int dataScale;

    public FieldInfo(String fieldName, int jdbcDataType, int dataPrecision, int dataScale) {
        this.fieldName = fieldName;
        this.jdbcDataType = jdbcDataType;
        this.dataPrecision = dataPrecision;
        this.dataScale = dataScale;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getJDBCDataType() {
        return jdbcDataType;
    }

    public int getDataPrecision() {
        return dataPrecision;
    }

    public int getDataScale() {
        return dataScale;
    }
}
