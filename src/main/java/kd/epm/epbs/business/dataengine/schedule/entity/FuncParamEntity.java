package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.bos.algo.DataType;

/**
 * Configuration form of FuncParam: value, type (DataType name plus "Type"), where the value comes
 * from (ref: ROWX, ENV, CONST ...), the field it belongs to and whether it is a partition key.
 */
public class FuncParamEntity implements IEntity {

    private static final long serialVersionUID = 1L;

    private Object value;

    private String type;

    private String ref;

    private String field;

    private boolean partitionKey;

    public FuncParamEntity() {
    }

    public FuncParamEntity(DataType type, Object value, String ref) {
        this.type = type.getName() + "Type";
        this.value = value;
        this.ref = ref;
    }

    public FuncParamEntity(String type, Object value, String ref) {
        this.type = type;
        this.value = value;
        this.ref = ref;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean isPartitionKey() {
        return partitionKey;
    }

    public void setPartitionKey(boolean partitionKey) {
        this.partitionKey = partitionKey;
    }
}
