/*
 * Calls the EPDM data-model microservices: DataModelService for queries and DataModelCUDService
 * for batched create, update and delete. Every call funnels through invokeBizService, which
 * rejects null or non-200 replies. queryData picks between a two-step query-id fetch and a single
 * status call. actionMult first fetches a shared CUDid for the whole batch, then sends one
 * parameter map per request in a single call.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.relation.RdQueryService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class DataModelMsHelper{

    protected static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(RdQueryService.class);
    /**
     * Queries use the first service name and writes use the CUD one, which callers reach through
     * invokeBizServiceCUD.
     */
    public static final String serviceName ="DataModelService";
    public static final String serviceNameCUD ="DataModelCUDService";

    public static final String getQueryId = "getQueryId";

    public static final String queryData = "queryData";

    public static final String getQueryStatus = "getQueryStatus";

    /**
     * 需要返回CUDid
     */
    public static final String getCUDId = "createCUDid";

    /**
     * 新建
     */
    public static final String create = "create";

    /**
     * 编辑
     */
    public static final String update = "update";

    /**
     * 删除
     */
    public static final String delete = "delete";
    /**
     * 批量增删改时生成一个CUDid
     * 先通过getMultCUDId方法取得CUDid后再调用批量actionMult
     */
    public static final String getMultCUDId = "createMultCUDid";

    /**
     * 由调用方增删改组织维度的CUD组好再传递到该方法
     */
    public static final String actionMult = "actionMult";

    /**
     * 增加
     */
    public static final String ACTION_C = "C";

    /**
     * 修改
     */
    public static final String ACTION_U = "U";

    /**
     * 删除
     */
    public static final String ACTION_D = "D";

    public static final String COUNT = "count";

    public static final String PKEY = "pkey";

    /**
     * Map key for the row data of a create ("C") request. ACTION_U_ROW is the key for an update
     * ("U") request.
     */
    public static final String ACTION_C_ROW = "rows";

    public static final String ACTION_U_ROW = "row";


    /**
     * A failure logs the service, method, request serialized as JSON, and the reply code and
     * message, then throws. A null reply is reported as code 0 with an empty message.
     */
    public EPDMDataResponse<Map<String, Object>> invokeBizService(String serviceName,String methodName,Object request){


        EPDMDataResponse<Map<String, Object>> response = DispatchServiceHelper.invokeBizService(
                AppTypeEnum.EPDM.getColudNum(),AppTypeEnum.EPDM.getMserivceAppId(),
                serviceName, methodName,request
        );
        if(null == response||response.getCode()!=200){
            int code = null!=response?response.getCode():0;
            String msg = null!=response?response.getMessage():"";
            LOG.error(String.format("%s-%s:req=[%s], rsp=[%s,%s]", serviceName, methodName, SerializationUtils.toJsonString(request), code, msg));
            throw new KDBizException(new ErrorCode(String.valueOf(code), msg));
        }
        return response;
    }

    public EPDMDataResponse<Map<String, Object>> invokeBizService(String methodName,Object request){
      return invokeBizService(serviceName,methodName,request);
    }
    public EPDMDataResponse<Map<String, Object>> invokeBizServiceCUD(String methodName,Object request){
        return invokeBizService(serviceNameCUD,methodName,request);
    }

    /**
     * Expects the reply data to hold the query id under "qid" as a Long. Any other type fails the
     * cast.
     */
    public Long getQueryId(EPDMDataRequest request) {
        EPDMDataResponse<Map<String, Object>> response = invokeBizService(getQueryId,request);
        return (Long)response.getData().get("qid");
    }

    /**
     * 通过查询id取得实际查询数据
     * 若对于只读视图autoAgg是N，则调用getQueryId后直接调用此方法取得数据。
     * @param request
     * @return
     */
    public EPDMDataResponse<Map<String, Object>> queryData(EPDMDataRequest request){
       // An autoAgg of "N", in any case, makes two calls: getQueryId, then queryData with only the
       // id. Any other value, including null, makes one getQueryStatus call with the full request.
       if("N".equalsIgnoreCase(request.getAutoAgg())){
           Long qid = getQueryId(request);
           EPDMDataResponse<Map<String, Object>> response = invokeBizService(queryData,qid);
           return response;
       }
       return getQueryStatus(request);
    };

    /**
     * 获取查询状态/结果
     * @param request
     * @return
     */
    public EPDMDataResponse<Map<String, Object>> getQueryStatus(EPDMDataRequest request){
        EPDMDataResponse<Map<String, Object>> response = invokeBizService(getQueryStatus,request);
        return response;
    }

    /**
     * 用于批量调用增删改后返回CUDid
     * @param requests
     * @return
     */
    public Long getMultCUDId(List<EPDMCUDRequest> requests){
        // The id is read from the reply's "CUDid" entry and shared by every request in the batch.
        EPDMDataResponse<Map<String, Object>> response = invokeBizServiceCUD(getMultCUDId,requests);
        return (Long) response.getData().get("CUDid");
    }

    /**
     * Returns a new map on each call, so the per-request parameter maps in actionMult never share
     * entries.
     */
    protected Map<String, Object> buildCUDParams(Long cudid) {
        Map<String,Object> params = new HashMap<>();
        params.put("CUDid",cudid);
        return params;
    }

    /**
     * 批量增删改
     * @param requests
     * @return
     */
    public EPDMDataResponse<Map<String, Object>> actionMult(List<EPDMCUDRequest> requests, Map<String, Object> requestRows){
        // The CUDid has to be fetched before building the maps, because each map carries it.
        List<Map<String,Object>> paramList = new ArrayList<>(requests.size());
        Long cudid=getMultCUDId(requests);
        String rowKey;
        Map<String,Object> params;
        for(EPDMCUDRequest request : requests){
            params = buildCUDParams(cudid);
            rowKey = "";
            // For example, action "C" with pkey "p1" gives {CUDid, pkey:"p1", rows:
            // requestRows.get("p1")}. Action "U" uses "row" instead of "rows". "D" and any other
            // action send only CUDid and pkey. requestRows must be non-null whenever a "C" or "U"
            // request is present.
            if(ACTION_C.equals(request.getAction())){
                rowKey = ACTION_C_ROW;
            }else if(ACTION_U.equals(request.getAction())){
                rowKey = ACTION_U_ROW;
            }
            params.put("pkey", request.getPkey());
            if(StringUtils.isNotEmpty(rowKey)){
                params.put(rowKey, requestRows.get(request.getPkey()));
            }
            paramList.add(params);
        }
        EPDMDataResponse<Map<String, Object>> response = invokeBizServiceCUD(actionMult,paramList);
        return response;
    }

}
