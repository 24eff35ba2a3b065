/*
 * Base node for transfer operators in the DAG. It holds the operator type, fixed at construction,
 * together with the number, long number, formula, input-parameter JSON and output row meta. It
 * also keeps the parent node and child list, an exception-ignore flag and an input number.
 * buildRowMeta replaces the stored row meta with one parsed by ScheduleUtils from the "rowMeta"
 * key of the given JSON. The other members are plain accessors that let a tree builder link
 * parents and children after the nodes are created.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

public class TransferNode implements IDAGNode {

    /**
     * 转换算子类型，对应{@link TransferTypeEnum}
     */
    protected final TransferTypeEnum type;
    /**
     * 子转换算子列表
     */
    protected List<TransferNode> children;
    /**
     * 父节点
     */
    protected IDAGNode parentNode;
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
     * 转换算子入参对象
     */
    protected JSONObject express;
    /**
     * 转换过程中输出结构（输出RowMeta结构）
     */
    protected RowMeta rowMeta;

    /**
     * Defaults to true and is only read or changed through its accessors.
     */
    protected boolean ignoreException = true;

    protected String inputNumber;

    /**
     * Subclasses fix the operator type here, and the final field keeps it from changing
     * afterwards.
     */
    protected TransferNode(TransferTypeEnum type) {
        this.type = type;
    }

    @Override
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        // Overwrites any row meta given earlier through setRowMeta, and returns the same instance
        // it stores.
        this.rowMeta = ScheduleUtils.jsonObjectToRowMeta(jsonObject, "rowMeta");
        return this.rowMeta;
    }

    public TransferTypeEnum getType() {
        return type;
    }

    /**
     * Returns the stored list itself, which is null until setChildren is called, so callers
     * changing it change this node's children.
     */
    public List<TransferNode> getChildren() {
        return children;
    }

    /**
     * Stores the caller's list as is; the parent links of the children are set separately through
     * setParentNode.
     */
    public void setChildren(List<TransferNode> children) {
        this.children = children;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public JSONObject getExpress() {
        return express;
    }

    public void setExpress(JSONObject express) {
        this.express = express;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public IDAGNode getParentNode() {
        return this.parentNode;
    }

    public void setParentNode(IDAGNode parentNode) {
        this.parentNode = parentNode;
    }

    public boolean isIgnoreException() {
        return ignoreException;
    }

    public void setIgnoreException(boolean ignoreException) {
        this.ignoreException = ignoreException;
    }

    public String getInputNumber() {
        return inputNumber;
    }

    public void setInputNumber(String inputNumber) {
        this.inputNumber = inputNumber;
    }
}
