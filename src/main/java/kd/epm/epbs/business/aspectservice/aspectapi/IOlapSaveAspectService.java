/*
 * Types the aspect hooks for olap saves: the OlapSaveParameter as input and the VerifyResult that
 * OlapSaveExecuteService returns.
 */
package kd.epm.epbs.business.aspectservice.aspectapi;

import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.olap.VerifyResult;

public interface IOlapSaveAspectService extends IAspectService<OlapSaveParameter, VerifyResult> {

    @Override
    void beforeService(OlapSaveParameter parameter);

    @Override
    void afterService(OlapSaveParameter parameter, VerifyResult result);
}
