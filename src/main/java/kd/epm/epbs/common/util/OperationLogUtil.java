package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;

/**
 * Writes the platform's operation log: who did which operation on which form, when, and what it did.
 */
public class OperationLogUtil {

    private static final Log log = LogFactory.getLog(OperationLogUtil.class);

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

    /**
     * Logs an operation of this module on the given form.
     */
    public static void writeLog(String formId, OperationTypeEnum opType, MultiLangEnumBridge opDescription) {
        writeLog(formId, new OperationTypeInfo(opType.getKey(), opType.getName()), opDescription);
    }

    /**
     * Logs an operation of an app on the given form.
     */
    public static void writeLog(String appNum, String formId, OperationTypeEnum opType, MultiLangEnumBridge opDescription) {
        writeLog(appNum, formId, opType, opDescription, null);
    }

    /**
     * Logs an operation of an app on the given form. The number of the object the operation was
     * on is not a field of the log record; it goes to this module's log.
     */
    public static void writeLog(String appNum, String formId, OperationTypeEnum opType, MultiLangEnumBridge opDescription,
                                String dataNumber) {
        writeLog(appNum, formId, new OperationTypeInfo(opType.getKey(), opType.getName()), opDescription, dataNumber);
    }

    /**
     * Logs an operation of this module on a form of the model; the log names the model's number.
     */
    public static void writeLog(String formId, OperationTypeEnum opType, MultiLangEnumBridge opDescription, Long modelId) {
        writeLog(AppTypeEnum.EPBS.getAppNum(), formId, opType, opDescription, ModelCacheHelper.getShowNumber(modelId));
    }

    /**
     * Logs an operation of an app on the given form, with the number of the object it was on.
     */
    public static void writeLog(String appNum, String formId, OperationTypeInfo opType, MultiLangEnumBridge opDescription,
                                String dataNumber) {
        addLog(appNum, formId, opType.getKey(), opType.getName().loadKDString(), opDescription.loadKDString(), dataNumber);
    }

    /**
     * Logs an operation of an app on the given form.
     */
    public static void writeLog(String appNum, String formId, OperationTypeInfo opType, MultiLangEnumBridge opDescription) {
        writeLog(appNum, formId, opType, opDescription, null);
    }

    /**
     * Logs an operation of an app on the given form, described by the text.
     */
    public static void writeLog(String appNum, String formId, OperationTypeEnum opType, String opDescription) {
        addLog(appNum, formId, opType.getKey(), opType.getName().loadKDString(), opDescription, null);
    }

    /**
     * Logs an operation of an app on a form of the model, described by the text; the log names the
     * model's number.
     */
    public static void writeLog(String appNum, String formId, OperationTypeEnum opType, String opDescription, long modelId) {
        addLog(appNum, formId, opType.getKey(), opType.getName().loadKDString(), opDescription,
                ModelCacheHelper.getShowNumber(modelId));
    }

    /**
     * The description of the logged operation; its name when it has none.
     */
    public static String getOpDescription(AppLogInfo logInfo) {
        String description = logInfo.getOpDescription();
        return description == null || description.isEmpty() ? logInfo.getOpName() : description;
    }

    private static void addLog(String appNum, String formId, String opKey, String opName, String opDescription,
                               String dataNumber) {
        RequestContext ctx = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(ctx.getCurrUserId());
        logInfo.setOrgID(ctx.getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientIP(ctx.getLoginIP());
        logInfo.setBizAppID(appNum);
        logInfo.setBizObjID(formId);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        LogServiceHelper.addLog(logInfo);
        log.info(String.format("%s %s %s: %s", appNum, formId, opKey, dataNumber));
    }
}
