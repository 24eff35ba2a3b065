/*
 * Performs the rd save through saveDataMult, choosing the save implementation from the parameter
 * on each call, and returns the RdResultSave that afterService hooks receive.
 */
package kd.epm.epbs.business.aspectservice.imp;

import kd.epm.epbs.business.relation.IRdSaveService;
import kd.epm.epbs.business.relation.MDDSaveService;
import kd.epm.epbs.business.relation.RdSaveService;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public class RdSaveExecuteService extends AbstractExecuteAspectService<RdResultSave, RdSaveComInfo> {

    @Override
    protected RdResultSave doExecuteService(RdSaveComInfo parameter) {
        // isRdBizMode chooses RdSaveService, otherwise MDDSaveService. Both are used through the
        // IRdSaveService type.
        IRdSaveService rdSaveService = RdServiceFactory.isRdBizMode(parameter) ? new RdSaveService() : new MDDSaveService();

        // A new service object is built on each call, so no state carries over between saves.
        return rdSaveService.saveDataMult(parameter);
    }
}
