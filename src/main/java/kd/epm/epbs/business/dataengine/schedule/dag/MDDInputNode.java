/*
 * Builds an MDDInput from the link config, the parameter map and the row meta, all set on the node
 * beforehand.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.Map;

import kd.bos.algo.Input;
import kd.epm.epbs.business.dataengine.computing.inputs.MDDInput;

/**
 * 多维数据输入：params carry the serialized query request (MDDInput.key_mddRequest).
 */
public class MDDInputNode extends InputNode {
    private Map<String, Object> linkCfg;
    private Map<String, Object> params;

    @Override
    public Input buildAlgoInput() {
        // The parameter map is passed whole, so it must already hold the query request under the
        // key MDDInput expects.
        return new MDDInput(this.linkCfg, this.params, this.rowMeta);
    }

    public Map<String, Object> getLinkCfg() {
        return linkCfg;
    }

    public void setLinkCfg(Map<String, Object> linkCfg) {
        this.linkCfg = linkCfg;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
