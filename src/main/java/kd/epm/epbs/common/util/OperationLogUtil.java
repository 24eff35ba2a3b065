package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Writes the platform's operation log: who did which operation on which form, when, and what it did.
 */
public class OperationLogUtil {

    /**
     * Logs an operation of this module on the given form.
     */
    public static void writeLog(String formId, OperationTypeInfo operationTypeInfo, MultiLangEnumBridge opDescription) {
        RequestContext ctx = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(ctx.getCurrUserId());
        logInfo.setOrgID(ctx.getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientIP(ctx.getLoginIP());
        logInfo.setBizAppID(AppTypeEnum.EPBS.getAppNum());
        logInfo.setBizObjID(formId);
        logInfo.setOpName(operationTypeInfo.getName().loadKDString());
        logInfo.setOpDescription(opDescription.loadKDString());
        LogServiceHelper.addLog(logInfo);
    }
}
