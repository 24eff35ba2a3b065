// Stand-in for the platform's algo field: a name, an alias and a data type.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private DataType dataType;
    private boolean nullable = true;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.alias = name;
        this.dataType = dataType;
    }

    public Field(String name, String alias, DataType dataType, boolean nullable) {
        this(name, dataType, nullable);
        this.alias = alias == null ? name : alias;
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this(name, dataType);
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
