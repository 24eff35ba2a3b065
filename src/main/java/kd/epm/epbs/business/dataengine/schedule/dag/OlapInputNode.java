/*
 * Builds an OlapInput for a cube input node. It merges config and dimapi into a single link config
 * and passes params and the row meta alongside.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Input;
import kd.epm.epbs.business.dataengine.computing.inputs.OlapInput;

/**
 * 多维库输入：config names the cube service, params are sent to it and dimapi optionally names
 * the service listing each dimension's members.
 */
public class OlapInputNode extends InputNode {
    private Map<String, Object> config;
    private Map<String, Object> params;
    private Map<String, Object> dimapi;

    @Override
    public Input buildAlgoInput() {
        // A fresh map is used, so putting dimapi never changes the node's own config map; a null
        // config gives an empty base.
        Map<String, Object> linkCfg = new HashMap<>(16);
        if (null != this.config) {
            linkCfg.putAll(this.config);
        }
        if (null != this.dimapi) {
            // Because this put comes after putAll, dimapi replaces any "dimapi" entry in config.
            // With dimapi null, a "dimapi" entry in config is kept.
            linkCfg.put("dimapi", this.dimapi);
        }
        return new OlapInput(linkCfg, this.params, this.rowMeta);
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getDimapi() {
        return dimapi;
    }

    public void setDimapi(Map<String, Object> dimapi) {
        this.dimapi = dimapi;
    }
}
