/*
 * Dataset output bound to a model and a business model: both ids are fixed at construction and
 * passed with the row metadata to RuleDataSetOutput when the output is built.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import kd.bos.algo.Output;
import kd.epm.epbs.business.dataengine.computing.outputs.RuleDataSetOutput;

public class RuleDataSetOutputNode extends DataSetOutputNode {

    private static final long serialVersionUID = 8206860178347573202L;
    private final long modelId;
    private final long bizModelId;

    public RuleDataSetOutputNode(long modelId, long bizModelId) {
        super();
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    @Override
    public Output buildAlgoOutput() {
        return new RuleDataSetOutput(this.modelId, this.bizModelId, this.rowMeta);
    }
}
