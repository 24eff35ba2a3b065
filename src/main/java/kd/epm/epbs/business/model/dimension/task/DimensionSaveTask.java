/*
 * Background job that rebuilds a DynamicObject from the serialized string passed under the
 * "dynamicObject" argument and hands it to DimensionServiceHelper.saveData. It returns a JobResult
 * with code "200" whose data is the "dimId" string from the save result.
 */
package kd.epm.epbs.business.model.dimension.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.business.task.AbstractEpbsTask;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.JobResult;

public class DimensionSaveTask extends AbstractEpbsTask {

    @Override
    protected JobResult executeJob(RequestContext requestContext, Map<String, Object> arg) throws KDException {
        JobResult jobResult = new JobResult("200");
        // The argument must be a String. Any exception from deserializing or saving leaves
        // executeJob, so the fixed "200" result is only returned on success.
        DynamicObject dynamicObject = (DynamicObject)ObjectSerialUtil.deSerializedBytes((String)arg.get("dynamicObject"));
        JSONObject jsonObject = DimensionServiceHelper.saveData(dynamicObject);
        jobResult.setData(jsonObject.getString("dimId"));
        return jobResult;
    }
}
