/*
 * Performs the extended rd save by calling saveDataMultExt, and returns its RdResultSave to the
 * afterService hooks.
 */
package kd.epm.epbs.business.aspectservice.imp;

import kd.epm.epbs.business.relation.IRdSaveService;
import kd.epm.epbs.business.relation.MDDSaveService;
import kd.epm.epbs.business.relation.RdSaveService;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public class RdSaveExtExecuteService extends AbstractExecuteAspectService<RdResultSave, RdSaveComInfo> {

    @Override
    protected RdResultSave doExecuteService(RdSaveComInfo parameter) {
        // Picks RdSaveService when isRdBizMode is true and MDDSaveService otherwise, creating a
        // new one on each call.
        IRdSaveService rdSaveService = RdServiceFactory.isRdBizMode(parameter) ? new RdSaveService() : new MDDSaveService();

        return rdSaveService.saveDataMultExt(parameter);
    }
}
