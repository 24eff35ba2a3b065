/*
 * Base class for DAG input nodes that holds row metadata, a number and a parent node; subclasses
 * supply the concrete algo Input.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

public abstract class InputNode implements IDAGNode{

    protected RowMeta rowMeta;

    protected String number;

    protected IDAGNode parentNode;

    public abstract Input buildAlgoInput();

    @Override
    public  RowMeta buildRowMeta(JSONObject jsonObject){
        rowMeta = ScheduleUtils.jsonObjectToRowMeta(jsonObject,"rowMeta");
        return rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public IDAGNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(IDAGNode parentNode) {
        this.parentNode = parentNode;
    }
}
