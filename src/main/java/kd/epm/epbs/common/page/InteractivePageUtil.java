package kd.epm.epbs.common.page;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormViewPluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.common.page.annotation.KdInteractMethod;
import kd.epm.epbs.common.util.StringUtils;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Runs a command from one page on the plug-ins of its target pages.
 */
public class InteractivePageUtil {

    /**
     * Finds the target pages of the command and runs it there. Without a dispatcher, each target
     * plug-in's method of the command's name that accepts its arguments and is marked
     * {@link KdInteractMethod} (on the method or on a method it implements) is called, and what it
     * returns is added to the command's result. With a dispatcher, the dispatcher delivers it.
     */
    public static void invoke(IFormView view, CommandParam param) {
        for (IFormView target : findTargets(view, param)) {
            if (param.getDispatcher() != null) {
                param.getDispatcher().dispatch(target, param);
                continue;
            }
            for (IFormPlugin plugin : getPlugIns(target)) {
                Method method = findInteractMethod(plugin.getClass(), param.getMethod(), param.getArgs());
                if (method == null) {
                    continue;
                }
                try {
                    param.getResult().add(method.invoke(plugin, param.getArgs()));
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    throw new KDBizException(cause, new ErrorCode("", String.valueOf(cause.getMessage())));
                }
            }
        }
    }

    /**
     * The parent page for a command to the parent; the given pages of the target form when page
     * ids are set; otherwise the main page, when the target is empty or is the main page's form.
     */
    private static List<IFormView> findTargets(IFormView view, CommandParam param) {
        List<IFormView> targets = new ArrayList<>();
        if (param.isInvokeParent()) {
            IFormView parent = view.getParentView();
            if (parent != null) {
                targets.add(parent);
            }
        } else if (!param.getTargetPageIds().isEmpty()) {
            for (String pageId : param.getTargetPageIds()) {
                IFormView target = view.getView(pageId);
                if (target != null && (StringUtils.isEmpty(param.getTarget()) || param.getTarget().equals(target.getEntityId()))) {
                    targets.add(target);
                }
            }
        } else {
            IFormView mainView = view.getMainView();
            if (mainView != null && (StringUtils.isEmpty(param.getTarget()) || param.getTarget().equals(mainView.getEntityId()))) {
                targets.add(mainView);
            }
        }
        return targets;
    }

    public static List<IFormPlugin> getPlugIns(IFormView view) {
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        return proxy == null ? Collections.emptyList() : proxy.getPlugIns();
    }

    private static Method findInteractMethod(Class<?> clazz, String methodName, Object[] args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? null : args[i].getClass();
        }
        Method method = MethodUtils.getMatchingAccessibleMethod(clazz, methodName, types);
        if (method == null || MethodUtils.getAnnotation(method, KdInteractMethod.class, true, true) == null) {
            return null;
        }
        return method;
    }
}
