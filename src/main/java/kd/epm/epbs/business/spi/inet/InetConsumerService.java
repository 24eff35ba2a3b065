/*
 * Receives messages sent to a form plugin as custom events and dispatches them to a handler on the
 * plugin. customEvent acts only on events keyed epbsCustomEvent and decodes the context object
 * from the event arguments. It then either calls receiveMessage and sends the result back to the
 * client as a serialized action, or invokes another plugin method marked with KdInteractMethod.
 */
package kd.epm.epbs.business.spi.inet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.annotation.KdInteractMethod;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.ReflectUtils;
import kd.epm.epbs.common.util.StringUtils;

import org.apache.commons.lang.reflect.MethodUtils;

public interface InetConsumerService<T,K> extends IConsumerService<T,K>,IFormPlugin {

    IFormView getView();

    default void customEvent(CustomEventArgs e) {
        if ("epbsCustomEvent".equals(e.getKey())) {
            String eventArgs = e.getEventArgs();
            IContext<T> t=null;
            String methodName=e.getEventName();
            if(StringUtils.isNotEmpty(eventArgs)){
                // The event name carries the method name and the context class name joined by '#'.
                // For "receiveMessage#a.b.Ctx", the class is a.b.Ctx and the method is
                // receiveMessage. With no '#', the whole name serves as both.
                String[] split = methodName.split("#");
                Class<?> contextClass = ReflectUtils.getClazz(split[split.length-1]);
                // The class must implement IContext before the JSON is parsed into it; otherwise a
                // KDBizException names the rejected type.
                if (contextClass == null || !IContext.class.isAssignableFrom(contextClass)) {
                    throw new KDBizException("unsupported context type: " + split[split.length-1]);
                }
                t = (IContext<T>) JSONUtils.parse(eventArgs, contextClass);
                methodName=split[0];
            }

            // When the event arguments are empty, the name is used unsplit and the context stays
            // null.
            if(methodName.equals("receiveMessage")){
                EpbsOperationResult<K> res = receiveMessage(t);
                IClientViewProxy service = getView().getService(IClientViewProxy.class);
                // A null result sends nothing back to the client.
                if(res!=null){
                    service.addAction("epbscallback_resobj",ObjectSerialUtil.toByteSerialized(res));
                }
            }else{
                //执行其他指令
                try {
                    // Without a context, no parameter types are given, which matches the empty
                    // argument array passed to invoke below.
                    Class[] classes=t==null?null:new Class[]{t.getClass()};
                    // The method is looked up on this plugin.
                    Method method = MethodUtils.getMatchingAccessibleMethod(getClass(), methodName,classes);
                    // A method that is not found, or that lacks KdInteractMethod, is skipped
                    // without error.
                    if (method != null && method.isAnnotationPresent(KdInteractMethod.class)) {
                        method.invoke(this,t==null?new Object[0]:new Object[]{t});
                    }
                } catch (IllegalAccessException | InvocationTargetException ex) {
                    throw new KDBizException(ex,new ErrorCode("",ex.getMessage()));
                }
            }
        }
    }


}
