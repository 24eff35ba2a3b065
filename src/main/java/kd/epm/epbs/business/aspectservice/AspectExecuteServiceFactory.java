/*
 * Each getter builds a new executor on every call; the executor runs its operation with the hooks
 * from a provider, which callers get from the matching AspectServiceProvider getter.
 */
package kd.epm.epbs.business.aspectservice;

import kd.epm.epbs.business.aspectservice.executeapi.IExecuteAspectService;
import kd.epm.epbs.business.aspectservice.imp.OlapSaveExecuteService;
import kd.epm.epbs.business.aspectservice.imp.RdSaveExecuteService;
import kd.epm.epbs.business.aspectservice.imp.RdSaveExtExecuteService;
import kd.epm.epbs.business.aspectservice.imp.RuleExecuteService;

public class AspectExecuteServiceFactory {

    public static final IExecuteAspectService getRdSaveExecuteService(){
        return new RdSaveExecuteService();
    }

    public static final IExecuteAspectService getRdSaveExtExecuteService(){
        return new RdSaveExtExecuteService();
    }

    public static final IExecuteAspectService getOlapSaveExecuteService(){
        return new OlapSaveExecuteService();
    }

    public static final IExecuteAspectService getRuleExecuteService() {
        return new RuleExecuteService();
    }
}
