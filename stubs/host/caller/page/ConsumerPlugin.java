// Caller's stand-in: the plug-in of a parent page, which answers its child pages' messages
// (InetConsumerService) and shows the text of their showText command (registered for form
// caller_parentpage in host/formplugins.properties).
package host.caller.page;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.annotation.KdInteractMethod;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class ConsumerPlugin extends AbstractFormPlugin implements InetConsumerService<String, String> {

    @Override
    public EpbsOperationResult<String> receiveMessage(IContext<String> context) {
        return EpbsOperationResult.successOf(getView().getPageId() + " received " + ((ProviderPlugin.Message) context).getText());
    }

    @KdInteractMethod
    public void showText(ProviderPlugin.Message message) {
        getView().showMessage(message.getText());
    }
}
