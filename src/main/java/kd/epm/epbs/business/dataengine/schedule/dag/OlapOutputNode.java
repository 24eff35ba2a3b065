/*
 * Configures an OLAP output node from its JSON definition: buildRowMeta reads the update
 * expression, the API description under "route" and the row metadata, and buildAlgoOutput passes
 * all three to OlapOutput, so it must come after buildRowMeta.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.dataengine.computing.outputs.OlapOutput;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * 更新维度成员及属性值
 *
 */
public class OlapOutputNode extends OutputNode {

    private String updateExpress;
    private Map<String, Object> apiInfo;

    @Override
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        Object update = jsonObject.get("update");
        // A missing "update" or "route" fails through Objects.requireNonNull, which raises
        // NullPointerException carrying the localized message.
        Objects.requireNonNull(update, ResManager.loadKDString(
                "更新表达式不能为空",
                "OlapOutputNode_1", "epm-epml-business"));
        this.updateExpress = update.toString();
        Object olapOutput = jsonObject.get("route");
        Objects.requireNonNull(olapOutput, ResManager.loadKDString(
                "更新接口不能为空",
                "OlapOutputNode_2", "epm-epml-business"));
        // The route value is turned into text and parsed as JSON into a map, so it has to hold a
        // JSON object.
        this.apiInfo = (Map<String, Object>) JSONUtils.parse(olapOutput.toString(), Map.class);
        // The row metadata is kept on the node for buildAlgoOutput rather than handed back to the
        // caller.
        this.rowMeta = ScheduleUtils.jsonObjectToRowMeta(jsonObject, "rowMeta");
        return null;
    }

    @Override
    public Output buildAlgoOutput() {
        return new OlapOutput(this.updateExpress, this.apiInfo, this.rowMeta);
    }

    public String getUpdateExpress() {
        return updateExpress;
    }

    public void setUpdateExpress(String updateExpress) {
        this.updateExpress = updateExpress;
    }

    public Map<String, Object> getApiInfo() {
        return apiInfo;
    }

    public void setApiInfo(Map<String, Object> apiInfo) {
        this.apiInfo = apiInfo;
    }
}
