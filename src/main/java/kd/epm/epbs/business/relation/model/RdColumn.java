/*
 * Describes one result column by name, zero-based position and model data type, with a value slot
 * used by custom SQL. rowMetaDataType maps the model type to an algo DataType.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public class RdColumn implements Serializable {
    private static final long serialVersionUID = 4085714416344814911L;

    private long id;


    private String name;

    /**
     * 第几列，从0开始
     */
    private int colIndex;


    // 用于自定义sql，这是模型字段类型
    private String dataType;

    // 用于自定义sql
    private Object value;

    public RdColumn(String name, int colIndex) {
        this.name = name;
        this.colIndex = colIndex;
    }

    /**
     * Used for custom SQL columns; colIndex stays 0 here.
     */
    public RdColumn(String name, String dataType, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
    }

    public RdColumn(String name, int colIndex, String dataType) {
        this.name = name;
        this.colIndex = colIndex;
        this.dataType = dataType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns the name exactly as it was given. Callers such as getEdRow lowercase it themselves.
     */
    public String getMdName() {
        return name;
    }

    public int getColIndex() {
        return colIndex;
    }

    /**
     * The five numeric kinds (number, currency, ratio, long and integer) become BigDecimalType,
     * datetime becomes DateType, and every other kind becomes StringType.
     */
    public DataType rowMetaDataType() {
        BizModelErDataTypeEnum bizModelErTypeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(dataType);
        switch (bizModelErTypeEnum) {
            case NUMBER:
            case CURRENCY:
            case RATIO:
            case LONG:
            case INTEGER:
                return DataType.BigDecimalType;
            case DATETIME:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    @Override
    public String toString() {
        // For example, column 2 named amount prints as "idx:2 name:amount".
        return String.format("idx:%d name:%s", this.colIndex, this.name);
    }
}
