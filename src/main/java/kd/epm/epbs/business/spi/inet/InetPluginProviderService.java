/*
 * A variant of the provider service whose commands are routed through a CustomEventDispatcher. It
 * finds the parent view through the parent page id in the form's show parameter rather than
 * through getParentView. It marks the command as a parent call when that view's entity id equals
 * the target.
 */
package kd.epm.epbs.business.spi.inet;

import kd.bos.form.IFormView;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.page.dispatcher.CustomEventDispatcher;

public interface InetPluginProviderService<T,K> extends IPluginProviderService {
    @Override
    default CommandParam createCommandParam(String targetFormId, IContext context){
        CommandParam commandParam=new CommandParam(getView().getEntityId(),targetFormId,"receiveMessage",new Object[]{context});
        IFormView parentView=getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if(parentView!=null && parentView.getEntityId().equals(targetFormId)){
            commandParam.setIsInvokeParent();
        }
        commandParam.setDispatcher(new CustomEventDispatcher());
        return commandParam;
    }
}
