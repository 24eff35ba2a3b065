/*
 * Types the aspect hooks for rd saves: RdSaveComInfo as input and the RdResultSave that both rd
 * save executors return.
 */
package kd.epm.epbs.business.aspectservice.aspectapi;

import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public interface IRdSaveAspectService extends IAspectService<RdSaveComInfo, RdResultSave> {

    @Override
    void beforeService(RdSaveComInfo parameter);

    @Override
    void afterService(RdSaveComInfo parameter, RdResultSave result);
}
