/*
 * Holds what an output node of the job graph carries: its number, the number of the transfer it
 * writes, its parameters and two row metas. Subclasses turn this into an algo Output and build the
 * row meta from JSON.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/**
 * Base of the job's output nodes: the number, the transfer it writes (parent), its parameters,
 * the row meta it writes and the row meta of the data it receives.
 */
public abstract class OutputNode implements IDAGNode {

    /**
     * The row meta this node writes, which getRowMeta returns.
     */
    protected RowMeta rowMeta;

    /**
     * The row meta of the data coming in from the parent, which may differ from the meta that is
     * written.
     */
    protected RowMeta inMeta;

    protected String number;

    /**
     * Number of the parent node; parentNode holds the resolved node itself, and the two are set
     * separately.
     */
    protected String parent;

    protected Map<String, Object> params;

    protected IDAGNode parentNode;

    public abstract Output buildAlgoOutput();

    @Override
    public abstract RowMeta buildRowMeta(JSONObject jsonObject);

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getInMeta() {
        return inMeta;
    }

    public void setInMeta(RowMeta inMeta) {
        this.inMeta = inMeta;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public IDAGNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(IDAGNode parentNode) {
        this.parentNode = parentNode;
    }
}
