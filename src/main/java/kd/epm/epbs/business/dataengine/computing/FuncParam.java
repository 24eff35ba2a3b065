/*
 * Describes one operator parameter: a raw value, its data type, where the value comes from (ref),
 * an optional built-in operation (opt), an optional field name, and whether it takes part in the
 * partition key. IFunction reads ref and value to resolve the actual argument, and uses
 * partitionKey to pick which parameters feed the partition hash.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamOptEnum;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

public class FuncParam implements Serializable {

    /**
     * 值
     */
    private Object value;

    /**
     * 类型
     */
    private DataType type;

    /**
     * 字段
     */
    private String field;

    /**
     * Defaults to false, so a parameter is left out of the partition key unless set explicitly.
     */
    private boolean partitionKey = false;

    /**
     * 数据来源
     */
    private FuncParamRefEnum ref;

    /**
     * 需要执行内置操作算子
     */
    private FuncParamOptEnum opt;

    public FuncParam(Object value, DataType type) {
        this.value = value;
        this.type = type;
    }

    /**
     * The type name is turned into a DataType by ScheduleUtils.getDataTypeBy, so the stored type
     * is whatever that lookup returns for the given string.
     */
    public FuncParam(Object value, String type) {
        this.value = value;
        this.type = ScheduleUtils.getDataTypeBy(type);
    }

    public FuncParam() {
    }

    /**
     * Builds a map keyed by each field name declared on the runtime class, holding its current
     * value; for a FuncParam the boolean partitionKey is boxed and unset fields map to null.
     */
    public Map<String, Object> toMap() throws IllegalAccessException {
        Class<?> clazz = this.getClass();
        Map<String, Object> map = new HashMap<>(8);
        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            map.put(field.getName(), field.get(this));
        }

        return map;
    }

    public Object getValue() {
        return value;
    }

    public boolean isPartitionKey() {
        return partitionKey;
    }

    public void setPartitionKey(boolean partitionKey) {
        this.partitionKey = partitionKey;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public FuncParamRefEnum getRef() {
        return ref;
    }

    public void setRef(FuncParamRefEnum ref) {
        this.ref = ref;
    }

    public FuncParamOptEnum getOpt() {
        return opt;
    }

    public void setOpt(FuncParamOptEnum opt) {
        this.opt = opt;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
