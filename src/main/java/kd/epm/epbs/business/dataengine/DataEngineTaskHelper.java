/*
 * Runs one data-engine task end to end and records its progress. startTaskJob converts the task's
 * JSON through a remote service and finds the target data model. It marks the task RUNNING,
 * creates a monitor row, and clears old data, either through the business-model service or with a
 * direct SQL delete on the model's table. It then builds a job graph from the converted JSON and
 * submits it; for merge storage, the finishing callback merges the produced datasets. updateStatus
 * and updateTaskStatus are the shared progress writers, while needRun/notEqual, buildFilter and
 * delMonitor support scheduling, variable-based filtering and monitor cleanup.
 */
package kd.epm.epbs.business.dataengine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.mservice.helper.MDDSaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskActEnum;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskRunStatusEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmUndmTaskEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmUndmTkMonitorEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class DataEngineTaskHelper {

    /**
     * These three values address the remote service behind both calls in this class:
     * unionModelConvert in startTaskJob and getFuncEnv in buildFilter.
     */
    private static final String cloudId = "epm";
    private static final String appId = "epdm";
    private static final String serviceName = "UnionModelConvertService";

    private static final Log log = LogFactory.getLog(DataEngineTask.class);

    public static void startTaskJob(long taskId, String json, String varcfg, EpdmUndmTaskActEnum act, StorageTypeEnum type){
        // The id is generated up front so that every later updateStatus call, including the one in
        // the catch block, addresses the same monitor row.
        long monitorId = ID.genLongId();

        String jsonInfo = "";
        try{
            EPDMDataResponse<String> response = (EPDMDataResponse<String>) DispatchServiceHelper.invokeBizService(cloudId
                    , appId
                    , serviceName
                    , "unionModelConvert"
                    , new Object[]{json, varcfg});
            if(!response.isSuccess()) {
                throw new DataEngineException(response.getMessage());
            }
            // From here on, json is the converted text returned by the service, not the caller's
            // input; the job graph is built from this converted form.
            json = response.getData();

            // jsonInfo is appended to the final monitor content on success and on failure; it
            // stays empty when the conversion call itself fails.
            jsonInfo = "\nJSON:" + json;

            JSONObject jsonObject = JSON.parseObject(json);

            JSONArray outputArray = jsonObject.getJSONArray("outputs");
            if(null == outputArray || outputArray.isEmpty()){
                throw new DataEngineException("Empty outputs error.");
            }
            long model = 0;
            int k = outputArray.size();
            // Each DATA_MODEL output that has params overwrites model, so the last such output
            // decides the target model.
            for(int i = 0;i < k; ++i){
                JSONObject object = outputArray.getJSONObject(i);
                if("DATA_MODEL".equalsIgnoreCase(object.getString("type"))){
                    JSONObject params = object.getJSONObject("params");
                    if(null != params) {
                        model = D.l(params.getString("model"));
                    }
                }
            }

            if(model < 1){
                throw new DataEngineException("Empty DataModel error.");
            }

            // Merge storage rewrites DATA_MODEL outputs to DATASET after the model id was taken,
            // so the submitted job yields DataSetOutput entries that the completion callback reads
            // and merges itself.
            if(type == StorageTypeEnum.merge){
                for(int i = 0;i < k; ++i){
                    JSONObject object = outputArray.getJSONObject(i);
                    if("DATA_MODEL".equalsIgnoreCase(object.getString("type"))){
                        //管道打桩
                        object.put("type", "DATASET");
                    }
                }
                json = jsonObject.toJSONString();
            }


            // The task is loaded once here; buildFilter uses it for its link model id, and the
            // merge callback uses it for the task number.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, EpdmUndmTaskEnum.getFormId());
            // Marking the task RUNNING and saving the monitor row (status 1, 10 percent) happen
            // together in one requiresNew block before any data is cleared.
            TXUtils.requiresNew((st) -> {
                updateTaskStatus(taskId, EpdmUndmTaskRunStatusEnum.RUNNING.getCode());

                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(EpdmUndmTkMonitorEnum.getFormId());
                dy.set(EpdmUndmTkMonitorEnum.id.s(), monitorId);
                dy.set(EpdmUndmTkMonitorEnum.task_id.s(), taskId);
                dy.set(EpdmUndmTkMonitorEnum.number.s(), ID.genStringId());
                dy.set(EpdmUndmTkMonitorEnum.runstatus.s(), "1");
                dy.set(EpdmUndmTkMonitorEnum.percent.s(), new BigDecimal("0.1"));
                dy.set(EpdmUndmTkMonitorEnum.content.s(), ResManager.loadKDString("任务启动成功", "DataEngineTask_1", "epm-epbs-business"));
                SaveServiceHelper.save(new DynamicObject[]{dy});
            });


            //如果模型ID不存在，则返回失败
            QFilter qFilter = new QFilter("id", "=", model);
            // The fallback epdm_dm query selects no table or bizext, so a model found only there
            // always takes the direct-table branch, with the table name taken from its number.
            DynamicObject modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                    "id,number,type,table,bizext", new QFilter[]{qFilter});
            if(null == modelObject){
                modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
            }

            if(null == modelObject){
                throw new DataEngineException(String.format(ResManager.loadKDString("不存在ID为“%1$s”的数据模型。",
                        "DataEngineTask_5", "epm-epbs-business"), model));
            }


            //如果关联了业务模型 则需要清除关联业务模型数据
            //step 1: 清除数据
            BizDataModelCUDRequest request;
            // A non-empty bizext links the model to a business model; only a request whose
            // business model resolves takes the service branch below.
            if(modelObject.containsProperty(EpdmDatamodelEnum.bizext.s())){
                String bizExt = modelObject.getString(EpdmDatamodelEnum.bizext.s());
                if(StringUtils.isNotEmpty(bizExt)){
                    //1,2,3
                    String[] arr = bizExt.split(",");
                    // Only the first and third comma-separated parts are used: bizext "100,5,200"
                    // builds a request from 100 and 200.
                    request = new BizDataModelCUDRequest(D.l(arr[0]), D.l(arr[2]));
                }else {
                    request = null;
                }
            }else {
                request = null;
            }

            // A request with a null business model falls through to the direct-table branch, the
            // same as having no bizext.
            if(null != request && null != request.getBizModel()){
                request.setFilters(new ArrayList<>(8));
                if(request.getBizModel().isRelationModel()) {
                    // For a relation model, fullTable deletes every row with fid > 0. Other types
                    // delete only the rows that match the task's variable filters, which are not
                    // limited to any column list because null is passed.
                    if(type == StorageTypeEnum.fullTable) {
                        request.getFilters().add(new QFilter("fid", ">",0L));
                    }else {
                        List<QFilter> filters = buildFilter(task, null);
                        request.setFilters(filters);
                    }

                    TXUtils.requiresNew((st) -> BizModelSaveServiceHelper.delete(request));
                }else {
                    // For a non-relation model, fullTable truncates and merge clears nothing.
                    // Every other type deletes the rows that match the variable filters.
                    if(type == StorageTypeEnum.fullTable) {
                        MDDSaveServiceHelper.truncate(request);
                    }else if (type != StorageTypeEnum.merge) {
                        List<QFilter> filters = buildFilter(task, null);
                        request.setFilters(filters);
                        BizModelSaveServiceHelper.delete(request);
                    }
                }

                // The condition text is for display only. Two filters A and B give "(A) AND (B)",
                // one filter gives "A", and no filters (as after a truncate) give an empty string.
                StringBuilder showCondition = new StringBuilder();
                int size = request.getFilters().size();
                for(QFilter filter : request.getFilters()){
                    if(showCondition.length() == 0){
                        if(size > 1) {
                            showCondition.append("(").append(filter.toString()).append(")");
                        }else {
                            showCondition.append(filter.toString());
                        }
                    }else {
                        showCondition.append(" AND ").append("(").append(filter.toString()).append(")");
                    }
                }

                updateStatus(0, EpdmUndmTaskRunStatusEnum.RUNNING.getCode(), monitorId, "1",
                        "", String.format(ResManager.loadKDString("变量条件：%s", "DataEngineTaskHelper_1", "epm-epbs-business"),
                                showCondition), new BigDecimal("0.3"));

            }else {
                String table;
                if(modelObject.containsProperty(EpdmDatamodelEnum.table.s())){
                    table = EpdmDatamodelEnum.table.getString(modelObject);
                }else {
                // A number such as "t_sales@x" yields table "t_sales". Because pos must be above
                // 0, a string that starts with "@" is kept whole.
                table = modelObject.getString("number");
                    int pos = table.indexOf("@");
                    if(pos > 0){
                        table = table.substring(0, pos);
                    }
                }

                if(StringUtils.isEmpty(table)){
                    throw new DataEngineException(ResManager.loadKDString("数据模型关联的数据表不存在，请先执行DDL操作。",
                            "DataEngineTask_6", "epm-epbs-business"));
                }


                // 默认数据库
                DBRoute defDbRoute = EPDMConstant.getDBRoute();

                // The data source comes from the model's configured database link, resolved
                // against the default EPDM route key.
                String linkNumber = EPDMConstant.getDatabaseLink(model); //数据库链接
                String dbRoute = defDbRoute.getRouteKey();
                DynamicObject cfg = EPDMConstant.getLink(linkNumber, true, true);
                AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);

                if(null == ds){
                    throw new DataEngineException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。",
                            "DataEngineTask_7", "epm-epbs-business"), cfg.get("name"), cfg.get("number")));
                }

                CUDWrapper cudWrapper = CUDWrapper.factory(ds);
                String finalTable = table;
                // The table's real column list is read first, so the variable filters built below
                // only target columns that exist.
                List<String> columns = (List<String>) TXUtils.requiresNewFunc((st) -> DbMetaDataUtils.columnList(ds,
                        finalTable));


                StringBuilder showCondition = new StringBuilder();
                // fullTable deletes every row with "WHERE 1=1". Otherwise the filters become a
                // parameterised WHERE clause, where QFilterUtil.toString(true, …) appends each
                // value to params in order. If no filter matches a column, nothing is deleted.
                TXUtils.requiresNew((st) -> {
                    if(type == StorageTypeEnum.fullTable) {
                        cudWrapper.delete(ds, finalTable, new EpdmWhere("WHERE 1=1"));

                    }else{
                        List<QFilter> filters = QFilterUtil.toDbQFilters(buildFilter(task, columns), columns);
                        if(CollectionUtils.isNotEmpty(filters)) {
                            List<Object> params = new ArrayList<>(8);
                            StringBuilder condition = new StringBuilder();

                            int size = filters.size();
                            for(QFilter filter : filters){
                                if(condition.length() == 0){
                                    if(size > 1) {
                                        showCondition.append("(").append(filter.toString()).append(")");
                                        condition.append("WHERE (").append(QFilterUtil.toString(true, filter, params)).append(")");
                                    }else {
                                        showCondition.append(filter.toString());
                                        condition.append("WHERE ").append(QFilterUtil.toString(true, filter, params));
                                    }
                                }else {
                                    showCondition.append(" AND ").append("(").append(filter.toString()).append(")");

                                    condition.append(" AND ").append(QFilterUtil.toString(true, filter, params));
                                }
                             }
                            cudWrapper.delete(ds, finalTable, new EpdmWhere(condition.toString(), params.toArray(new Object[0])));
                        }
                    }
                });

                updateStatus(0, EpdmUndmTaskRunStatusEnum.RUNNING.getCode(), monitorId, "1",
                        "", String.format(ResManager.loadKDString("变量条件：%s", "DataEngineTaskHelper_1", "epm-epbs-business"),
                                showCondition), new BigDecimal("0.3"));
            }

            // taskId 0 makes updateStatus touch only the monitor row. Progress stays at 30 percent
            // for both clearing messages.
            updateStatus(0, EpdmUndmTaskRunStatusEnum.RUNNING.getCode(), monitorId, "1",
                    "", ResManager.loadKDString("清除历史数据完成", "DataEngineTask_8", "epm-epbs-business"), new BigDecimal("0.3"));

            //step 2: 解析json
            JobWrapper jobWrapper = JobWrapperFactory.factory(JobTypeEnum.JOIN);
            // The JOIN wrapper plants the DAG from the converted, possibly rewritten, JSON;
            // doSubmit runs the forest's top and passes the session and named outputs to the
            // callback.
            DAGForest dagForest = new DAGForest();
            jobWrapper.treePlanting(dagForest, json);

            updateStatus(0, EpdmUndmTaskRunStatusEnum.RUNNING.getCode(), monitorId, "1",
                    "", ResManager.loadKDString("构建查询任务完成", "DataEngineTask_9", "epm-epbs-business"), new BigDecimal("0.4"));
            // step 3： 提交任务并保存输出数据集
            long finalModel1 = model;
            // Copies are made so that the values can be captured by the callback lambda.
            String finalJsonInfo = jsonInfo;
            jobWrapper.doSubmit(dagForest.getTop(), (JobSession session, Map<String, Output> outputs) -> {
                String errMessage = "";
                // A null or empty output map is recorded as an invalid output. For non-merge types
                // with outputs, the callback does nothing but report completion.
                if(null != outputs && !outputs.isEmpty()){
                    if(type == StorageTypeEnum.merge){
                        // Merge needs a resolved business model; without one the task ends with
                        // this error, although the job has already run.
                        if(null == request || null == request.getBizModel()){
                            errMessage = ResManager.loadKDString("业务模型不存在或者未启用。", "DataEngineTaskHelper_3", "epm-epbs-business");
                        }else {
                            updateStatus(0, EpdmUndmTaskRunStatusEnum.RUNNING.getCode(), monitorId, "1",
                                    "", ResManager.loadKDString("准备合并数据", "DataEngineTaskHelper_4", "epm-epbs-business"), new BigDecimal("0.6"));
                            // Each DataSetOutput is merged separately. Rows are reset first, so
                            // each merge call sends only that output's rows, all read into memory.
                            // A failure message stays set even if a later output merges
                            // successfully, and a later failure overwrites an earlier one.
                            for(Map.Entry<String,Output> entry : outputs.entrySet()){
                                Output out = entry.getValue();
                                if(out instanceof DataSetOutput){

                                    request.setRows(new ArrayList<>());
                                    request.setCustomParam(new HashMap<>(2));
                                    request.getCustomParam().put("task", EpdmUndmTaskEnum.number.getString(task));

                                    request.setDataModelId(finalModel1);
                                    //读取数据
                                    try(DataSet dataSet = session.readDataSet(((DataSetOutput)out).getId()) ){

                                        while (dataSet.hasNext()){
                                             request.getRows().add(dataSet.next());
                                        }
                                    }

                                    BizDataModelCUDResponse res = BizModelSaveServiceHelper.merge(request);
                                    if(!res.isSuccess()){
                                        errMessage = res.getMessage();
                                    }
                                }
                            }

                            updateStatus(0, EpdmUndmTaskRunStatusEnum.RUNNING.getCode(), monitorId, "1",
                                    "", ResManager.loadKDString("数据合并完成", "DataEngineTaskHelper_2", "epm-epbs-business"), new BigDecimal("0.9"));
                        }
                    }
                }else {
                    errMessage = ResManager.loadKDString("无效输出", "DataEngineTask_4", "epm-epbs-business");
                }


                String content;
                // The monitor ends with status 2 even when errMessage is set; the failure then
                // shows in the err field and in the content text.
                if(StringUtils.isEmpty(errMessage)){
                    content = ResManager.loadKDString("任务执行完成", "DataEngineTask_3", "epm-epbs-business");
                }else {
                    content = ResManager.loadKDString("任务执行失败", "DataEngineTask_2", "epm-epbs-business");
                }

                content = content + finalJsonInfo;

                // Scheduled runs put the task back to WAITING, while other runs end in FINISH; the
                // catch block below makes the same split.
                if(act == EpdmUndmTaskActEnum.SCHEDULE) {
                    updateStatus(taskId, EpdmUndmTaskRunStatusEnum.WAITING.getCode(), monitorId, "2", errMessage, content, new BigDecimal("1"));
                }else {
                    updateStatus(taskId, EpdmUndmTaskRunStatusEnum.FINISH.getCode(), monitorId, "2", errMessage, content, new BigDecimal("1"));
                }
            });

        } catch (Exception e){
            // Any exception before or during submission lands here: the monitor gets status 0, the
            // exception message becomes the error, and progress is set to 100 percent.
            log.error(e.getMessage(), e);
            String content = ResManager.loadKDString("任务执行失败", "DataEngineTask_2", "epm-epbs-business");
            content = content + jsonInfo;
            if(act == EpdmUndmTaskActEnum.SCHEDULE) {
                updateStatus(taskId, EpdmUndmTaskRunStatusEnum.WAITING.getCode(), monitorId, "0", e.getMessage(), content, new BigDecimal("1"));
            }else {
                updateStatus(taskId, EpdmUndmTaskRunStatusEnum.FINISH.getCode(), monitorId, "0", e.getMessage(), content, new BigDecimal("1"));
            }
        }
    }

    //监控状态 0：失败 1：执行中 2：执行结束
    public static void updateStatus(long taskId, String taskStatus, long monitorId, String monitorStatus, String errMessage, String content, BigDecimal percent){

        // Callers pass taskId 0 for progress-only updates, which leaves the task row untouched. A
        // null percent keeps the previous value.
        if(taskId > 0) {
            updateTaskStatus(taskId, taskStatus);
        }

        if(monitorId > 0) {
            DynamicObject monitor = BusinessDataServiceHelper.loadSingle(monitorId, EpdmUndmTkMonitorEnum.getFormId());
            // A failure before the monitor row is saved (the conversion call) has none to update.
            if (null == monitor) {
                return;
            }
            monitor.set(EpdmUndmTkMonitorEnum.runstatus.s(), monitorStatus);
            monitor.set(EpdmUndmTkMonitorEnum.err.s(), errMessage);
            if (null != percent) {
                monitor.set(EpdmUndmTkMonitorEnum.percent.s(), percent);
            }
            // Content is appended after a CRLF rather than replaced, so the monitor accumulates a
            // running log of every step message.
            monitor.set(EpdmUndmTkMonitorEnum.content.s(), EpdmUndmTkMonitorEnum.content.getString(monitor) + "\r\n" + content);
            SaveServiceHelper.update(monitor);
        }
    }

    /**
     * Writes frunstatus with a direct SQL update on the task entity's table, using the table alias
     * and DB route from the entity metadata, instead of loading and saving the entity.
     */
    public static void updateTaskStatus(long taskId, String taskStatus){
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(EpdmUndmTaskEnum.getFormId());

        final String sql = String.format("update %s set frunstatus = ? where fid = ?;", dataEntityType.getAlias());
        Object[] params = {taskStatus, taskId};
        DB.execute(new DBRoute(dataEntityType.getDBRouteKey()), sql, params);
    }

    public static void delMonitor(){
        // 86400_000L * 100 = 8,640,000,000 ms, which is 100 days. The long literal keeps the
        // product from overflowing int, and monitor rows created before that cut-off are deleted.
        final QFilter filter = new QFilter(EpdmUndmTkMonitorEnum.createtime.s(), "<", new Date(System.currentTimeMillis()-86400_000L*100));
        DeleteServiceHelper.delete(EpdmUndmTkMonitorEnum.getFormId(), new QFilter[]{filter});
    }


    public static boolean needRun(DynamicObject dy, String month, String week, String day, String hour, String minute) {
        String val = dy.getString(EpdmUndmTaskEnum.month.s());
        if (notEqual(val, month)){
            return false;
        }

        val = dy.getString(EpdmUndmTaskEnum.week.s());
        if (notEqual(val,  week)){
            return false;
        }

        val = dy.getString(EpdmUndmTaskEnum.day.s());
        if (notEqual(val, day)){
            return false;
        }

        val = dy.getString(EpdmUndmTaskEnum.hour.s());
        if (notEqual(val, hour)){
            return false;
        }

        val = dy.getString(EpdmUndmTaskEnum.minute.s());
        if (notEqual(val, minute)){
            return false;
        }
        return true;
    }

    public static List<QFilter> buildFilter(DynamicObject task, List<String> cols){
        // The task's link model id is sent as a string, and the reply maps each variable name to
        // its FuncEnv value and type.
        EPDMDataResponse<Map<String, FuncEnv>> response = (EPDMDataResponse<Map<String, FuncEnv>>) DispatchServiceHelper.invokeBizService(cloudId
                , appId
                , serviceName
                , "getFuncEnv"
                , new Object[]{String.valueOf(EpdmUndmTaskEnum.linkmodelid.getLong(task))});
        List<QFilter> filters = new ArrayList<>(8);
        // A failed call or an empty variable map yields an empty list, so the direct-table branch
        // in startTaskJob then deletes nothing.
        if(response.isSuccess() && null != response.getData() && !response.getData().isEmpty()){
            response.getData().forEach((k, v) -> {

                String k1 = k + "1"; //有相同的变量名，变量名末尾加个1
                // A list value becomes an "in" filter over a HashSet, so duplicates collapse after
                // each element is converted by the variable's type. A scalar value becomes an "="
                // filter and is used unconverted.
                if(v.getValue() instanceof List){
                    List<Object> value = (List<Object>)v.getValue();
                    Set<Object> list = new HashSet<>(8);
                    for(Object obj : value){
                        list.add(DataSetRowUtil.convertValue(v.getType(), obj));
                    }
                    // With a column list, the plain name is preferred, the name with "1" appended
                    // is the fallback, and a variable matching neither is dropped. For example, a
                    // variable "period" with only "period1" among the columns filters on period1.
                    // Without columns, the plain name is always used.
                    if(CollectionUtils.isNotEmpty(cols)){
                        if(QFilterUtil.contains(cols, k)){
                            filters.add(new QFilter(k, "in", list));
                        }else if(QFilterUtil.contains(cols, k1)){
                            filters.add(new QFilter(k1, "in", list));
                        }
                    }else{
                        filters.add(new QFilter(k, "in", list));
                    }
                }else{
                    if(CollectionUtils.isNotEmpty(cols)){
                        if(QFilterUtil.contains(cols, k)){
                            filters.add(new QFilter(k, "=", v.getValue()));
                        }else if(QFilterUtil.contains(cols, k1)){
                            filters.add(new QFilter(k1, "=", v.getValue()));
                        }
                    }else{
                        filters.add(new QFilter(k, "=", v.getValue()));
                    }
                }

            });

            return filters;
        }
        return filters;
    }

    private static boolean notEqual(String val, String time){
        if(val != null){
            int pos = val.indexOf("/");
            if(pos >= 0){
                String v = val.substring(pos + 1);
                if(Integer.parseInt(time) % Integer.parseInt(v) == 0){
                    return  false;
                }
            }else if(val.contains(",")){
                String[] arr = val.split(",");
                for(String v : arr){
                    if(time.equals(v.trim())) {
                         return false;
                    }
                }
            }
        }
        //返回true代表不相等
        return  !("*".equals(val) || "?".equals(val)) && !time.equals(val);
    }
}
