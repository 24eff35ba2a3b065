/*
 * Builds a RowInput from the row meta and a list of rows held in memory.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.epm.epbs.business.dataengine.computing.inputs.RowInput;

/**
 * 内存行输入：the rows come from the job's environment (FuncEnv.ROW_INPUT_KEY).
 */
public class RowInputNode extends InputNode {
    /**
     * buildAlgoInput does not use algoKey.
     */
    private String algoKey;
    /**
     * Transient, so Java serialization drops the rows; a deserialized node has null rows until
     * setRows is called again.
     */
    private transient List<Row> rows;

    @Override
    public Input buildAlgoInput() {
        return new RowInput(this.rowMeta, this.rows);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public void setAlgoKey(String algoKey) {
        this.algoKey = algoKey;
    }

    public List<Row> getRows() {
        return rows;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }
}
