// Caller's stand-in: the EMR application's open-API controller over the IEpbsBizOlapController contract, keeping its default.
package kd.epm.emr.business.openapi;

import kd.epm.epbs.business.openapi.IEpbsBizOlapController;

public class EmrBizOlapController implements IEpbsBizOlapController {
}
