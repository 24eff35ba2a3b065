/*
 * Calls methods of the EPDM model microservice and returns an EPDMDataResponse, or throws
 * KDBizException on any failure. Most calls go through invokeBizService, which defaults to the
 * MainModelService name and runs inside TXUtils.requiresNewFunc. The one exception is fields(),
 * which returns a list through invokeBizServiceReList. That method calls the dispatcher directly,
 * with no transaction wrapper and no catch. The public wrappers each just pair a method-name
 * constant with their request.
 */
package kd.epm.epbs.business.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.TXUtils;

public class DataModelMsErHelper{

    private final static Log LOG = LogFactory.getLog(DataModelMsErHelper.class);

    public static final String serviceName ="MainModelService";

    //保存
    public static final String SAVE ="save";

    //新建
    public static final String CREATE ="create";

    /**
     * 编辑
     */
    public static final String MODIFY_INFO ="modifyinfo";

    public static final String FIELDS = "fields";

    public static final String SAVE_UNIONMODEL_FROMEMR = "saveUnionModelFromEmr";

    /**
     * 删除模型字段
     */
    public static final String DELFIELD = "delField";
    /**
     * 添加模型字段
     */
    public static final String ADDFIELD = "addField";

    //判断是否含有反向关联
    public static final String ISCREVERSE = "iscReverse";


    public void init(String appNum, String formId) {

    }

    /**
     * Short form that always targets MainModelService.
     */
    public EPDMDataResponse<Map<String, Object>> invokeBizService(String methodName,Object... request){
       return invokeBizService(serviceName,methodName,request);
    }


    /**
     * The request varargs are forwarded unchanged, so callers such as saveUnionModelFromEmr can
     * pass several positional arguments.
     */
    public EPDMDataResponse<Map<String, Object>> invokeBizService(String serviceName,String methodName,Object... request){

        return TXUtils.requiresNewFunc(tx->{
            EPDMDataResponse<Map<String, Object>> response=null;
            try {
                 Object _response = DispatchServiceHelper.invokeBizService(
                        AppTypeEnum.EPDM.getColudNum(),AppTypeEnum.EPDM.getMserivceAppId(),
                        serviceName, methodName,request);
                // Two reply shapes are accepted. An EPDMDataResponse is used as is. A Map has only
                // its "code" and "message" copied into a new response, so any data it carried is
                // dropped. Any other reply type leaves response null and is rejected below.
                if(_response instanceof  EPDMDataResponse){
                    response = (EPDMDataResponse)_response;
                }else if(_response instanceof  Map){
                    Map<String, Object> responseMap = (Map)_response;
                    response = new EPDMDataResponse<Map<String, Object>>(
                            (Integer) responseMap.get("code"),
                            (String) responseMap.get("message")
                    );
                }
                if(null == response){
                    throw new KDBizException(ResManager.loadKDString("没有获取到返回值","DataModelMsErHelper_1",
                            "epm-epbs-business",new Object[]{}));
                }
                // Any code other than 200, for example 500, is turned into an exception that
                // carries the service's message.
                if(response.getCode()!=200){
                    throw new KDBizException(response.getMessage());
                }
                return response;
            }catch (Exception e){
                LOG.error(methodName+"-error","[ex]"+e);
                throw new KDBizException(e.getMessage());
            }
        });
    }

    /**
     * A null reply, or one whose code is not 200, becomes a KDBizException whose ErrorCode holds
     * the code as a string. A null reply gives code "0" and an empty message.
     */
    public EPDMDataResponse<List<Map<String, Object>>> invokeBizServiceReList(String methodName,Object request){

        EPDMDataResponse<List<Map<String, Object>>> response = DispatchServiceHelper.invokeBizService(
                AppTypeEnum.EPDM.getColudNum(),AppTypeEnum.EPDM.getMserivceAppId(),
                serviceName, methodName,request
        );
        if(null == response||response.getCode()!=200){
            int code = null!=response?response.getCode():0;
            String msg = null!=response?response.getMessage():"";
            throw new KDBizException(new ErrorCode(String.valueOf(code),msg));
        }
        return response;
    }


    /**
     * 编辑
     * @param request
     * @return
     */
    public EPDMDataResponse<Map<String, Object>> modifyInfo(Map<String, Object> request) {

        return this.invokeBizService(MODIFY_INFO,request);
    }

    /**
     * 保存
     * @param request
     * @return
     */
    public EPDMDataResponse<Map<String, Object>> save(Map<String, Object> request) {
        return this.invokeBizService(SAVE,request);
    }
    /**
     * 新建
     * @param request
     * @return
     */
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> request) {
        return this.invokeBizService(CREATE,request);
    }

    /**
     * emr转化为合并模型
     * @param unionModelId
     * @param bizModelId
     * @return
     */
    public EPDMDataResponse<Map<String, Object>> saveUnionModelFromEmr(Long unionModelId, Long bizModelId) {
        // The two ids are sent as separate positional arguments, not wrapped in a map.
        return this.invokeBizService(SAVE_UNIONMODEL_FROMEMR,unionModelId, bizModelId);
    }

    /**
     * 当维度成员发生CUD变化时，同步维度层级结构
     * @param request
     * @return
     */
    public EPDMDataResponse<Map<String, Object>> syncDimStruct(Map<String, Object> request) {
        // Goes to ComputeDataService instead of the default MainModelService.
        return this.invokeBizService("ComputeDataService","syncDimStruct",request);
    }

    /**
     * 编辑是否有反向关联
     * @param request
     * @return
     */
    public EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> request) {
        EPDMDataResponse<Map<String, Object>> response = this.invokeBizService(ISCREVERSE,request);
        return response;
    }
    /**
     * 拿到所有字段
     * @param request
     * @return
     */
    public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> request) {
        // This call returns a list, so it goes through invokeBizServiceReList and skips the
        // transaction wrapper.
        EPDMDataResponse<List<Map<String, Object>>> response = this.invokeBizServiceReList(FIELDS,request);
        return response;
    }
    /**
     * 移除模型字段
     * @param request
     * @return
     */
    public EPDMDataResponse<Map<String, Object>> delField(Map<String, Object> request) {
        EPDMDataResponse<Map<String, Object>> response = this.invokeBizService(DELFIELD,request);
        return response;
    }
    /**
     * 添加模型字段
     * @param request
     * @return
     */
    public EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> request) {
        EPDMDataResponse<Map<String, Object>> response = this.invokeBizService(ADDFIELD,request);
        return response;
    }






    /**
     * Builds the two-entry map that iscReverse expects: "model" holds the main model id and "link"
     * holds the link number.
     */
    public HashMap<String,Object> getIscReverseParam(Long dmMainId,String linkNumber){
        HashMap<String,Object> params = new HashMap<String,Object>(2);
        params.put("model",dmMainId);
        params.put("link",linkNumber);
        return params;
    }



}
