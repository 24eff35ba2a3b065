/*
 * Feeds the algo engine a RandomStreamInput built from the node's row metadata, batch size and
 * per-key value arrays.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.Map;

import kd.bos.algo.Input;
import kd.epm.epbs.business.dataengine.computing.inputs.RandomStreamInput;

/**
 * 随机流输入
 */
public class RandomStreamInputNode extends InputNode {
    private int batchSize;
    /**
     * Arrays keyed by name and handed to RandomStreamInput as set; the node itself does not check
     * them against rowMeta.
     */
    private Map<String, Object[]> values;

    @Override
    public Input buildAlgoInput() {
        return new RandomStreamInput(this.rowMeta, this.batchSize, this.values);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public Map<String, Object[]> getValues() {
        return values;
    }

    public void setValues(Map<String, Object[]> values) {
        this.values = values;
    }
}
