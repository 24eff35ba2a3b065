/*
 * Serializable description of one transfer operator that names its parents as a set of numbers, so
 * one operator can sit under several parents. The type, formula, long number, output row-meta
 * columns and input-parameter map are plain accessor state. The three constructors take the number
 * as given, generate it, or generate it with an "_" and a sequence suffix.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.Map;
import java.util.Set;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;

public class TransferEntityV2 implements IEntity {

    /**
     * 转换算子类型，对应{@link TransferTypeEnum}
     */
    protected TransferTypeEnum type;
    /**
     * 转换算子编码
     */
    protected String number;
    /**
     * 转换算子长编码
     */
    protected String longnumber;
    /**
     * 转换算子公式
     */
    protected String func;
    /**
     * 父算子
     */
    protected Set<String> parent;
    /**
     * 转换过程中输出结构（输出RowMeta结构）
     */
    protected RowMetaEntity[] rowMeta;
    /**
     * 转换算子入参对象
     */
    protected Map<String, Object> express;

    /**
     * Stores the number exactly as given, null included.
     */
    public TransferEntityV2(String number) {
        this.number = number;
    }

    public TransferEntityV2() {
        this.number = ID.genStringId();
    }

    /**
     * For example, seq 7 gives the generated id followed by "_7".
     */
    public TransferEntityV2(int seq) {
        this.number = ID.genStringId() + "_" + seq;
    }

    public TransferTypeEnum getType() {
        return type;
    }

    public void setType(TransferTypeEnum type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    /**
     * Returns the stored set itself, which is null until setParent is called, since no constructor
     * creates it.
     */
    public Set<String> getParent() {
        return parent;
    }

    /**
     * Keeps the caller's set, so later changes to that set change this entity's parents as well.
     */
    public void setParent(Set<String> parent) {
        this.parent = parent;
    }

    public RowMetaEntity[] getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMetaEntity[] rowMeta) {
        this.rowMeta = rowMeta;
    }

    public Map<String, Object> getExpress() {
        return express;
    }

    public void setExpress(Map<String, Object> express) {
        this.express = express;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }
}
