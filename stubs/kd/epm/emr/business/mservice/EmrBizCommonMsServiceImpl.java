// Caller's stand-in: the EMR application's implementation of the EmrBizCommonMsService contract, keeping every default.
package kd.epm.emr.business.mservice;

import kd.epm.epbs.business.mservice.EmrBizCommonMsService;

public class EmrBizCommonMsServiceImpl implements EmrBizCommonMsService {
}
