/*
 * Performs the olap save by passing every field of OlapSaveParameter to
 * OlapServiceHelper.saveData, then returns its VerifyResult, which afterService hooks receive.
 */
package kd.epm.epbs.business.aspectservice.imp;

import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.VerifyResult;

public class OlapSaveExecuteService extends AbstractExecuteAspectService<VerifyResult, OlapSaveParameter> {

    @Override
    protected VerifyResult doExecuteService(OlapSaveParameter parameter) {
        return OlapServiceHelper.saveData(parameter.getCubeNumber(),
                parameter.getModelId(),
                parameter.getInfo(),
                parameter.getCellSets(),
                parameter.isNeedMonitorDataStatus(),
                parameter.isNeedHandleCurrency(),
                parameter.getTraceInfoParam());
    }
}
