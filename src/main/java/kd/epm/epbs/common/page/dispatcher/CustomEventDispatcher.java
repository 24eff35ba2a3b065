package kd.epm.epbs.common.page.dispatcher;

import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * Delivers a command as the custom event "epbsCustomEvent" to the target page's plug-ins. The
 * event name is "method#contextClass" and its arguments the context as JSON; a command without a
 * context sends the method name alone. The plug-ins answer through their client, so nothing is
 * added to the command's result here.
 */
public class CustomEventDispatcher {

    public static final String EVENT_KEY = "epbsCustomEvent";

    public void dispatch(IFormView target, CommandParam param) {
        Object context = param.getArgs().length > 0 ? param.getArgs()[0] : null;
        String eventName = context == null ? param.getMethod() : param.getMethod() + "#" + context.getClass().getName();
        String eventArgs = context == null ? null : JSONUtils.toJson(context);
        CustomEventArgs eventArgsObj = new CustomEventArgs(target, EVENT_KEY, eventName, eventArgs);
        for (IFormPlugin plugin : InteractivePageUtil.getPlugIns(target)) {
            plugin.customEvent(eventArgsObj);
        }
    }
}
