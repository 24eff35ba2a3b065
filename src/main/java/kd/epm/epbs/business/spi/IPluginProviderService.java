/*
 * Sends a message from the current form view to another form and returns the receiver's result.
 * Each sendMessage overload builds a CommandParam through createCommandParam, which targets a
 * method named receiveMessage and passes the context as its only argument. invokeCommand then runs
 * that command synchronously through InteractivePageUtil against getView(). Implementers supply
 * only getView(), and the default methods read the view again on every call.
 */
package kd.epm.epbs.business.spi;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * SPI 插件通讯服务
 * @param <T>
 * @param <K>
 */
public interface IPluginProviderService<T,K> {


    /**
     * The sending view: its entity id becomes the command's source, and its parent decides whether
     * the target is treated as the parent page.
     */
    IFormView getView();

    /**
     * 一对一通讯(传递以及接收的都是IContext)
     * @param targetFormId
     * @param context
     * @return
     */
    default EpbsOperationResult<K>  sendMessage(String targetFormId,IContext<T> context){
        CommandParam commandParam=createCommandParam(targetFormId,context);
        return invokeCommand(commandParam);
    }
    /**
     * 向子页面发送消息
     * @param targetFormId
     * @param targetPageIds
     * @param context
     * @return
     */
    default EpbsOperationResult<K>  sendMessage(String targetFormId,Set<String> targetPageIds,IContext<T> context){
        CommandParam commandParam=createCommandParam(targetFormId,context);
        // The page ids are set after createCommandParam, so the parent check and the receiver
        // method name are already in place; only this page filter differs from the one-to-one
        // overload.
        commandParam.setTargetPageIds(targetPageIds);
        return invokeCommand(commandParam);
    }

    /**
     * 创建CommandParam
     * @param targetFormId
     * @param context
     * @return
     */
    default CommandParam createCommandParam(String targetFormId,IContext<T> context){
        //默认接收方法名
        CommandParam commandParam=new CommandParam(getView().getEntityId(),targetFormId,"receiveMessage",new Object[]{context});
        IFormView parentView=getView().getParentView();
        // When the current view has no parent, or the parent's entity id differs from
        // targetFormId, the command stays a normal call. Only an exact entity id match marks it as
        // a call on the parent.
        if(parentView!=null && parentView.getEntityId().equals(targetFormId)){
            commandParam.setIsInvokeParent();
        }
        return commandParam;
    }

    /**
     * 执行命令
     * @param commandParam
     * @return
     */
    default EpbsOperationResult<K> invokeCommand(CommandParam commandParam){
        //同步
        InteractivePageUtil.invoke(getView(),commandParam);
        // The emptiness check comes first so that get(0) cannot fail on an empty list. A first
        // element of any other type falls through to the failure result, as an empty list does.
        if(!commandParam.getResult().isEmpty() && commandParam.getResult().get(0) instanceof EpbsOperationResult){
            return (EpbsOperationResult<K>) commandParam.getResult().get(0);
        }
        return new EpbsOperationResult<K>(false,"not found method!");
    }

    /**
     * 全局一对多,全主页面方提供接收方法
     * @param context
     * @return
     */
    default EpbsOperationResult<K> sendMessage(IContext<T> context){
        // Delegates to the one-to-one overload with an empty target form id.
        return sendMessage("",context);
    }

}
