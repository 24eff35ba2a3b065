// Stand-in for the data-model application's UnionModelConvertService (epdm): turns the content of
// a union-model task (a job plan with "${name}" variables) into the plan to run, the variables
// filled in from the task's variable settings (a JSON object of name to a value or a list of
// values); getFuncEnv gives those settings of a union model's task as environment values.
package kd.epm.epdm.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public class UnionModelConvertServiceImpl {

    public EPDMDataResponse<String> unionModelConvert(String json, String varcfg) {
        if (json == null || json.trim().isEmpty()) {
            return new EPDMDataResponse<>(500, "The union model task has no content.");
        }
        String plan = json;
        for (Map.Entry<String, Object> var : vars(varcfg).entrySet()) {
            Object value = var.getValue();
            String text = value instanceof JSONArray ? String.join(",", ((JSONArray) value).toJavaList(String.class))
                    : String.valueOf(value);
            plan = plan.replace("${" + var.getKey() + "}", text);
        }
        int pos = plan.indexOf("${");
        if (pos >= 0) {
            return new EPDMDataResponse<>(500, "Variable " + plan.substring(pos, plan.indexOf('}', pos) + 1) + " has no value.");
        }
        if (!JSON.isValidObject(plan)) {
            return new EPDMDataResponse<>(500, "The union model task content is not a JSON plan.");
        }
        EPDMDataResponse<String> response = new EPDMDataResponse<>(200, "OK");
        response.setData(plan);
        return response;
    }

    /** The variables of the union model's first task that sets any, by name. */
    public EPDMDataResponse<Map<String, FuncEnv>> getFuncEnv(String modelId) {
        Map<String, FuncEnv> envs = new LinkedHashMap<>(8);
        for (DynamicObject task : QueryServiceHelper.query("epdm_undm_task", "id,varcfg",
                new QFilter[]{new QFilter("linkmodelid", "=", Long.valueOf(modelId))}, "id asc")) {
            Map<String, Object> vars = vars(task.getString("varcfg"));
            if (!vars.isEmpty()) {
                vars.forEach((k, v) -> {
                    Object value = v instanceof JSONArray ? new ArrayList<>((JSONArray) v) : v;
                    Object sample = value instanceof List && !((List<?>) value).isEmpty() ? ((List<?>) value).get(0) : value;
                    DataType type = sample == null ? DataType.StringType : DataType.fromJavaType(sample.getClass());
                    envs.put(k, new FuncEnv(k, value, type));
                });
                break;
            }
        }
        EPDMDataResponse<Map<String, FuncEnv>> response = new EPDMDataResponse<>(200, "OK");
        response.setData(envs);
        return response;
    }

    private static Map<String, Object> vars(String varcfg) {
        return varcfg == null || varcfg.trim().isEmpty() ? new JSONObject() : JSON.parseObject(varcfg);
    }
}
