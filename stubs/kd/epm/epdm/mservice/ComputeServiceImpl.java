// Stand-in for the data-model application's ComputeService (epdm): the compute jobs it offers run
// on this module's data engine in the same process; the request comes as a map (json, jobType,
// sourceApp) and the answer goes back as one (code, message, taskId, data).
package kd.epm.epdm.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.dataengine.StartHelper;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;

public class ComputeServiceImpl {

    public Map<String, Object> createAndSubmitRule(Map<String, Object> param) {
        EPDMComputeRequest request = new EPDMComputeRequest((String) param.get("json"), (String) param.get("jobType"),
                null, (String) param.get("sourceApp"));
        EPDMComputeResponse response = JobServiceHelper.get().createAndSubmitRule(request);
        Map<String, Object> result = new HashMap<>(8);
        result.put("code", response.getCode());
        result.put("message", response.getMessage());
        result.put("taskId", response.getTaskId());
        result.put("data", response.getData());
        return result;
    }

    public void testStart() {
        StartHelper.testStart();
    }
}
