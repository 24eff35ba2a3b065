/*
 * Receives a pushed OLAP data source configuration, checks that the server answers, and creates or
 * updates the matching epbs_datasource records. doCustomService is the entry point: it reads the
 * parameter map, re-encrypts the password, tests the connection, calls updateDataSource and then
 * writes an operation log. updateDataSource finds records by server address, port and, when it can
 * be mapped, an application number normalized by getIsolationAppNum. It inserts one record when
 * none match, and otherwise updates every match and clears their cached connections.
 */
package kd.epm.epbs.business.ds;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.ds.DatasourceModel;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.epm.epbs.common.util.OlapManagerHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

/**
 * description: 数据源配置助手
 */
public class DatasourceHelper {

    /**
     * 操作记录日志
     */
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DatasourceHelper.class);


    /**
     * 按推送的服务地址和端口创建或更新数据源
     *
     * @param serverAddress
     * @param port
     * @param username
     * @param appNum        应用标识, 为空时不应用隔离设计
     * @param password      已加密的秘钥参数
     */
    public static void updateDataSource(String serverAddress, String port, String username, String password, String appNum) {
        // doCustomService builds the connection test from the same URL pattern, so the two must
        // stay in step for the tested address to be the one that is stored.
        String dataConnect = "http://" + serverAddress + ":" + port + "/bos-olap-webserver/services/httpolap";
        QFilter filter = new QFilter("serveraddress", QCP.equals, serverAddress);
        // The port is parsed as an int only for the filter, so a non-numeric port throws
        // NumberFormatException before anything is loaded; the record itself receives the original
        // string.
        filter.and(new QFilter("port", QCP.equals, Integer.parseInt(port)));

        // 数据源隔离设计
        appNum = getIsolationAppNum(appNum);
        // When getIsolationAppNum returns null, no appnum condition is added, so records of any
        // application with this address and port are matched and updated.
        if (StringUtils.isNotEmpty(appNum)) {
            filter.and("appnum", QCP.equals, appNum);
        }
        DynamicObject[] dys = BusinessDataServiceHelper.load("epbs_datasource", "id,username,password,serveraddress,port,modifytime,modifier,dataconnect,description", filter.toArray());
        Date time = TimeServiceHelper.now();
        long userId = RequestContext.getOrCreate().getCurrUserId();
        // With no match, one record is inserted whose number and name are both "host:port".
        if (dys.length == 0) {
            DynamicObject dot = BusinessDataServiceHelper.newDynamicObject("epbs_datasource");
            dot.set("number", serverAddress + ":" + port);
            dot.set("name", serverAddress + ":" + port);
            dot.set("serveraddress", serverAddress);
            dot.set("dataconnect", dataConnect);
            dot.set("port", port);
            if (StringUtils.isNotEmpty(appNum)) {
                dot.set("appnum", appNum);
            }
            dot.set("username", username);
            dot.set("password", password);
            dot.set("modifier", userId);
            dot.set("creator", userId);
            dot.set("createtime", time);
            dot.set("modifytime", time);
            dot.set("description", ResManager.loadKDString("MC推送新增", "DatasourceHelper_1", "epm-epbs-business"));
            SaveServiceHelper.save(new DynamicObject[]{dot});
        } else {
            // Every matched record is overwritten with the same connection data, so duplicates for
            // one address and port stay identical.
            for (DynamicObject dy : dys) {
                dy.set("dataconnect", dataConnect);
                dy.set("username", username);
                dy.set("password", password);
                dy.set("port", port);
                dy.set("serveraddress", serverAddress);
                dy.set("modifytime", time);
                dy.set("modifier", userId);
                dy.set("description", ResManager.loadKDString("MC推送修改", "DatasourceHelper_2", "epm-epbs-business"));
            }
            SaveServiceHelper.update(dys);
            // 更新完以后清空缓存数据,保证数据源及时更新
            DataConnectCacheUtil.clearDataSourceCache(
                    Arrays.stream(dys).map(e -> e.getLong("id")).collect(Collectors.toList())
            );
        }
    }

    /**
     * 接受MC推送的数据源配置
     *
     * @param params 保存数据源信息父表
     * @return ApiResult
     */
    public static ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        // Only a copy of the map with the password key removed is logged; the original map keeps
        // the password for processing.
        Map<String, Object> logParams = new HashMap<>(params);
        logParams.remove("password");
        log.info("mc同步datasource.param:" + logParams.toString());

        try {
            // A missing key makes toString throw NullPointerException, and a non-string appnum
            // makes the cast throw; both land in the catch block and produce a failed result.
            String serverAddress = params.get("serveraddress").toString();
            String username = params.get("username").toString();
            // The incoming password is decrypted and encrypted again, so the stored value is the
            // output of aesEncrypt; a value that does not decrypt throws and fails the request.
            String password = EncryptUtils.aesDecrypt(params.get("password").toString());
            password = EncryptUtils.aesEncrypt(password);
            String port = params.get("port").toString();
            String appNum = (String) params.get("appnum");

            String dataConnect = "http://" + serverAddress + ":" + port + "/bos-olap-webserver/services/httpolap";
            // Only the connection test uses the decrypted username; updateDataSource still
            // receives the value as it arrived.
            DatasourceModel datasourceModel = new DatasourceModel(dataConnect, EncryptUtils.aesDecrypt(username), password);
            boolean isonline = OlapManagerHelper.testIsOnline(datasourceModel);
            // Returning here skips the operation log below, so that log is written only after a
            // save or after an exception.
            if (!isonline) {
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("多维数据源连接失败。", "DatasourceHelper_5", "epm-epbs-business"));
                return result;
            }
            updateDataSource(serverAddress, port, username, password, appNum);
            result.setSuccess(true);
        } catch (Exception e) {
            String msg = ThrowableHelper.toString(e);
            log.error("MC申请数据源配置修改:" + msg);
            result.setSuccess(false);
            result.setErrorCode(e.getMessage());
            result.setMessage(msg);
        }
        // The %s placeholder is filled from the userId entry of the pushed map, not from the
        // request context.
        OperationLogUtil.writeLog("epbs_datasource",
                new OperationTypeInfo("mcupdate",
                        new MultiLangEnumBridge("MC申请数据源配置修改。", "DatasourceHelper_3", "epm-epbs-business")),
                new MultiLangEnumBridge("%s用户修改MC数据源配置。", "DatasourceHelper_4", "epm-epbs-business", params.get("userId")));
        return result;
    }

    /**
     * 统一业务域应用标识（EMR\CM\EB隔离策略）
     *
     * @param appNum 源头应用标识
     * @return 策略化取值/空值
     */
    public static String getIsolationAppNum(String appNum) {
        // EPBS归并为EMR
        if (AppTypeEnum.EPBS.getAppNum().equals(appNum)
                || AppTypeEnum.EMR.getAppNum().equals(appNum)) {
            // EPBS and EMR share one isolation group, so both yield the EMR number; this check
            // runs before the CM and EB family checks.
            return AppTypeEnum.EMR.getAppNum();
        }
        if (AppTypeEnum.isCMApp(appNum)) {
            return AppTypeEnum.CM.getAppNum();
        }
        if (AppTypeEnum.isEbApp(appNum)) {
            return AppTypeEnum.EB.getAppNum();
        }
        // Any other value yields null, which updateDataSource treats as no isolation.
        return null;
    }

    /**
     * 隔离分组开关开启
     */
    public static boolean isEnableIsolationAppNum() {
        // The system property is read again on each call, so a change to it applies to the next
        // call.
        return D.x(System.getProperty("epm.datasource.isolation.enable"));
    }

}
