/*
 * Reads an OLAP cube's transaction history for cells named by dimension-member combinations, and
 * reads the command text of one transaction. queryTransactionTraceInfo puts the cell key JSON,
 * deadline, page size, paging token and measure name into a PropertyBag. It runs the cube function
 * through queryOlap and parses the returned "history" JSON into TransactionTraceInfo rows;
 * failures come back as an error text in the result, not as an exception.
 * batchQueryTransactionTraceInfo covers many combinations, either one at a time through that
 * method or in groups of 32 with paging up to a size cap. queryTraceError turns a result's error
 * into a tip on a form view.
 */
package kd.epm.epbs.business.log.olap;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OlapManagerHelper;
import kd.epm.epbs.common.util.ThrowableHelper;

public class OlapOpLogHelper {

    /**
     * Each OLAP call is timed by a startWatch/infoEnd pair on this logger.
     */
    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(OlapOpLogHelper.class);

    /**
     * Name of the cube-side function run by queryOlap; it shares its text with the public method
     * of the same name.
     */
    private static final String queryTransactionTraceInfo = "queryTransactionTraceInfo";

    private static final String queryTransactionCommandInfo = "queryTransactionCommandInfo";

    /**
     * 数据追溯服务
     * @param comb 维度组合
     * @param deadlineTime 查询最早时间
     */
    public static OlapTraceResult queryTransactionTraceInfo(Long modelId, String cube, Map<String,String> comb,
                                                   String deadlineTime, int pageSize,
                                                   String nextToken){
        logger.startWatch();
        try {
            // The measure stays "FMONEY" unless the model's source app is EMR and the cube's biz
            // model uses an MDDX data source.
            String measureName="FMONEY";
            ModelCache modelCache = ModelCacheHelper.get(modelId);
            if (modelCache.getModel().getSrcAppNum().equals(AppTypeEnum.EMR.getAppNum())){
                BizModelBean bizModel = ((EpbsModelCache) modelCache).getBizModelByCube(cube);
                if (bizModel.getDataSourceTypeEnum()==DataSourceTypeEnum.MDDX){
                    // Map.remove changes the caller's map, so "Metric" is left out of the cell key
                    // JSON below; if comb has no "Metric" entry, measureName becomes null.
                    measureName = comb.remove("Metric");
                }
            }
            PropertyBag bag = new PropertyBag();
            // The cell key is the remaining combination as JSON, e.g.
            // {"Entity":"E1","Account":"A1"}.
            bag.set("cellKey",JSONObject.toJSON(comb).toString());
            bag.set("deadlineTime",deadlineTime);
            bag.set("limit",String.valueOf(pageSize));
            bag.set("nextToken",nextToken);
            bag.set("measureName",measureName);
            PropertyBag result = queryOlap(cube, modelId, bag);
            // "history" holds a JSON array that is parsed into a list of TransactionTraceInfo
            // rows.
            String rows = result.get("history");
            JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, TransactionTraceInfo.class);
            List<TransactionTraceInfo> infoList = JSONUtils.parse(rows, javaType);
            // The returned token lets the caller ask for the next page by passing it back in.
            nextToken = result.get("nextToken");
            OlapTraceResult otc=new OlapTraceResult();
            otc.setInfoList(infoList);
            otc.setNextToken(nextToken);
            return otc;
        } catch (Exception e){
            logger.error(e);
            OlapTraceResult otc=new OlapTraceResult();
            otc.setError(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,10));
            return otc;
        } finally {
            // Runs on success and on failure; for MDDX cubes the logged combination no longer
            // contains "Metric".
            logger.infoEnd(String.format("olap耗时, 维度组合=%s",comb));
        }
    }

    /**
     * Opens a connection for the cube and model on each call and runs the trace function with the
     * given bag; both the single and the batch path go through here.
     */
    protected static PropertyBag queryOlap(String cube, Long modelId, PropertyBag bag) {
        OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cube, modelId);
        OlapCommand olapCommand = new OlapCommand(olapConn, new FunctionCommandInfo(queryTransactionTraceInfo, bag));
        PropertyBag result = olapCommand.executeFunction();
        return result;
    }

    /**
     * 数据追溯服务
     * @param dimMemberGroups 多个维度组合
     * @param deadlineTime 查询最早时间
     */
    public static List<TransactionTraceInfo> batchQueryTransactionTraceInfo(Long modelId, String cube, List<Map<String,String>> dimMemberGroups,
                                                                            String deadlineTime){
        // Shared result list; the batch callback appends to it and checks its size against the
        // cap.
        final List<TransactionTraceInfo> allList= Lists.newArrayList();
        JSONObject json= ParamSettingServiceHelper.getJSON(0l, "POlapTraceLogNew");
        JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, TransactionTraceInfo.class);
        // Takes the legacy one-by-one path when the cube version is below 10.4.0 or the "isnew"
        // flag of parameter POlapTraceLogNew is false.
        if (OlapServiceHelper.compareVersion(modelId,cube,"10.4.0")<0 || !json.getBoolean("isnew")){
            int groupIndex=0;
            // Each combination is queried with an empty token, and the returned nextToken is not
            // followed, so at most one page per combination is read here.
            int pageSize= ParamSettingServiceHelper.getInt(0l, "POlapLogSize");
            for(Map<String,String> dimMembers:dimMemberGroups){
                OlapTraceResult res = queryTransactionTraceInfo(modelId, cube, dimMembers, deadlineTime, pageSize, "");
                if(res.getError()!=null){
                    // An error text containing "FuntionManager_200" is reported as the upgrade
                    // message; any other error is thrown as-is.
                    if (res.getError().contains("FuntionManager_200")){
                        throw new KDBizException(ResManager.loadKDString("请升级多维库到8.8.4以上，才支持追溯功能。","OlapOpLogHelper_1", "epm-epbs-business", new Object[0]));
                    } else {
                        throw new KDBizException(res.getError());
                    }
                }
                if (CollectionUtils.isNotEmpty(res.getInfoList())) {
                    for (TransactionTraceInfo e : res.getInfoList()) {
                        // groupIndex is the combination's position in dimMemberGroups, e.g. the
                        // third map gives 2, so callers can match rows back to their input.
                        e.setGroupIndex(groupIndex);
                    }
                    allList.addAll(res.getInfoList());
                }
                groupIndex++;
            }
            return allList;
        } else {
            // In this path the page size, the row cap and the request limit all come from the
            // POlapTraceLogNew JSON.
            int pageSize= json.getInteger("olappagesize");
            int max= json.getInteger("maxsize");
            PropertyBag bag = new PropertyBag();
            bag.set("deadlineTime",deadlineTime);
            bag.set("limit",String.valueOf(json.getInteger("olappagesize")));
            // Offset of the current group within dimMemberGroups; it grows by 32 after each
            // callback, matching the batch size passed to batchConsume.
            final AtomicInteger groupCount=new AtomicInteger(0);
            try{
                // Each callback sends its whole group as one cellKey, so one request covers up to
                // 32 combinations.
                BatchProcessHelper.batchConsume(dimMemberGroups, 32, group -> {
                    // Once the cap is reached, later groups are skipped without a query.
                    if (allList.size() >= max) {
                        return;
                    }
                    logger.startWatch();
                    String cellKey = JSONObject.toJSON(group).toString();
                    try {
                        String nextToken="";
                        // The same bag is reused: cellKey, measureName and nextToken are
                        // overwritten for each group and page, while deadlineTime and limit stay
                        // as set above.
                        bag.set("cellKey",cellKey);
                        bag.set("measureName","FMONEY");
                        while (true) {
                            bag.set("nextToken",nextToken);
                            PropertyBag result = queryOlap(cube, modelId, bag);
                            String rows = result.get("history");
                            List<TransactionTraceInfo> infoList = JSONUtils.parse(rows, javaType);
                            if (CollectionUtils.isNotEmpty(infoList)) {
                                for (TransactionTraceInfo e : infoList) {
                                    // Rows carry their position inside the sent group, e.g.
                                    // groupCount 32 and cellKeyIndex 5 give groupIndex 37.
                                    e.setGroupIndex(groupCount.get()+e.getCellKeyIndex());
                                }
                                allList.addAll(infoList);
                            }
                            // A short page marks the last one, e.g. pageSize 200 with 150 rows
                            // ends this group; the cap is checked only after adding, so the list
                            // can pass max by up to one page.
                            if (infoList.size() < pageSize || infoList.isEmpty()
                                    || allList.size()>=max) {
                                break;
                            }
                            // The next loop pass sends this token to fetch the following page.
                            nextToken = result.get("nextToken");
                        }
                    } catch (Exception e){
                        throw e;
                    }finally {
                        logger.infoEnd(String.format("olap耗时, 维度组合=%s",cellKey));
                    }
                    groupCount.set(groupCount.get()+32);
                });
                return allList;
            } catch (Throwable throwable) {
                logger.error(throwable);
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(throwable,10));
            }


        }
    }

    /**
     * 日志追溯服务
     * @param transactionId 事务Id
     */
    public static String queryTransactionCommandInfo(String cube, String transactionId){
        logger.startWatch();
        // The cube number is looked up in epbs_model to find its data source id for the
        // connection.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epbs_model", "datasource",
                new QFilter("number", "=", cube).toArray());
        OlapConnection olapConn = OlapManagerHelper.getOlapConnection(dynamicObject.getLong("datasource_id"), cube);
        PropertyBag bag = new PropertyBag();
        // The single id is sent as an array text, e.g. "[123]".
        bag.set("transactionIds","["+transactionId+"]");
        OlapCommand olapCommand = new OlapCommand(olapConn, new FunctionCommandInfo(queryTransactionCommandInfo, bag));

        PropertyBag result = olapCommand.executeFunction();
        String commands = result.get("commands");
        // Timing ends here, before the reply is parsed.
        logger.infoEnd("olap耗时, transactionId="+transactionId);
        JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, String.class);
        List<String> commandList = JSONUtils.parse(commands, javaType);
        // "commands" is parsed as a JSON string list, and only its first entry is returned; an
        // empty or missing list gives "".
        return CollectionUtils.isEmpty(commandList)?"":commandList.get(0);
    }

    /**
     * @return true-有错误
     */
    public static boolean queryTraceError(OlapTraceResult res, IFormView formView){
        // Same error mapping as the legacy batch path, but shown as a tip on the view instead of
        // thrown; the return value tells the caller whether to stop.
        if(res.getError()!=null){
            if (res.getError().contains("FuntionManager_200")){
                formView.showTipNotification(ResManager.loadKDString("请升级多维库到8.8.4以上，才支持追溯功能。","OlapOpLogHelper_1", "epm-epbs-business", new Object[0]));
            } else {
                formView.showTipNotification(res.getError());
            }
            return true;
        }
        return false;
    }
}
