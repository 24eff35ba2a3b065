// Caller's stand-in: the plug-in of a page opened under a parent page, which sends its parent
// messages through the module's plug-in messaging (InetPluginProviderService) and sends it another
// command the same way (registered for form caller_childpage in host/formplugins.properties).
package host.caller.page;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.page.dispatcher.CustomEventDispatcher;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class ProviderPlugin extends AbstractFormPlugin implements InetPluginProviderService<String, String> {

    /**
     * Sends the parent page the command with the message, delivered as the messages are.
     */
    public EpbsOperationResult<?> sendCommand(String command, Message message) {
        CommandParam param = new CommandParam(getView().getEntityId(), getView().getParentView().getEntityId(), command, new Object[]{message});
        param.setIsInvokeParent();
        param.setDispatcher(new CustomEventDispatcher());
        return invokeCommand(param);
    }

    /**
     * What the pages send each other: a text.
     */
    public static class Message implements IContext<String> {
        private String text;

        public Message() {
        }

        public Message(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
