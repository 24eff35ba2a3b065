// Stands in for the EMR application's rule-execution hook contract, which its hooks implement and register under this name.
package kd.epm.emr.business.aspect;

import kd.epm.epbs.business.aspectservice.aspectapi.IRuleExecuteAspectService;

public interface IEmrRuleExecuteAspectService extends IRuleExecuteAspectService {
}
