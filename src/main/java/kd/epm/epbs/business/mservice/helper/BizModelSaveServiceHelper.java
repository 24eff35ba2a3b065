/*
 * Routes create, update, delete, merge and upsert requests for a business data model to one of two
 * storage helpers: the relational helper when the request's model bean reports a relation model,
 * the MDD helper otherwise. Each public operation starts from a failure response (500, "ERROR"),
 * checks the request, delegates, and only then marks the response 200 "OK". Any exception is
 * logged and turned into the response's message and code by errorCode instead of being thrown to
 * the caller. setCustomParam copies the caller's custom parameters onto the response, so callers
 * judge the outcome by the response code alone.
 */
package kd.epm.epbs.business.mservice.helper;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.mservice.BizCubeCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.BizTableCUDRequest;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 业务模型数据保存工具
 */
public class BizModelSaveServiceHelper {

    /**
     * Records each caught exception with its stack trace before it is turned into a response.
     */
    private static final Log log = LogFactory.getLog(BizModelSaveServiceHelper.class);

    /**
     * 保存数据
     * @param request 保存数据请求
     * @return 保存结果， 判断仅需判断 Response Code ，详细说明查看 Response message
     */
    public static BizDataModelCUDResponse save(BizDataModelCUDRequest request){
        // Starting as a failure means any exception thrown before the final setters leaves the
        // caller with code 500, unless errorCode later replaces the code with the exception's own.
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            // Runs before getBizModel is read. If getBizModel returns null, the
            // NullPointerException on the next check is caught like any other error, and the
            // response keeps code 500 with that exception's message.
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();
            if (bizModel.isRelationModel()){
                response.setData(RDSSaveServiceHelper.save(request));
            }else {
                response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
            }
            // Reached only when the delegate returned normally; its result is already stored as
            // the response data.
            response.setMessage("OK");
            response.setCode(200);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        // Placed after the catch, so custom parameters are echoed back on failure too. In insert,
        // update, merge, upsert, upsertFull and saveFull the call sits inside the try and runs
        // only on success.
        setCustomParam(request, response);
        return response;
    }


    /**
     * 删除
     * @param request 删除请求
     * @return 删除结果， 判断仅需判断 Response Code   详细说明查看 Response message
     */
    public static BizDataModelCUDResponse delete(BizDataModelCUDRequest request){
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();

            if (bizModel.isRelationModel()){
                response.setData(RDSSaveServiceHelper.delete(request));
            }else {
                // Non-relation models use the MDD delete, not saveBizDataModel as the write
                // operations do.
                response.setData(MDDSaveServiceHelper.delete(request));
            }
            response.setMessage("OK");
            response.setCode(200);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        setCustomParam(request, response);
        return response;
    }


    /**
     * 插入数据
     * @param request 保存数据请求
     * @return 保存结果， 判断仅需判断 Response Code ，详细说明查看 Response message
     */
    public static BizDataModelCUDResponse insert(BizDataModelCUDRequest request){
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();
            if (bizModel.isRelationModel()){
                response.setData(RDSSaveServiceHelper.insert(request));
            }else {
                // Non-relation inserts go through the same saveBizDataModel call as save, so only
                // relation models tell insert apart from a general save.
                response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
            }
            // Inside the try, so on failure the response carries no custom parameters, and an
            // exception from this copy is reported as an error.
            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        return response;
    }


    /**
     * 更新数据
     * @param request 保存数据请求
     * @return 保存结果， 判断仅需判断 Response Code ，详细说明查看 Response message
     */
    public static BizDataModelCUDResponse update(BizDataModelCUDRequest request){
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();
            if (bizModel.isRelationModel()){
                response.setData(RDSSaveServiceHelper.update(request));
            }else {
                // Like insert, the non-relation update is a plain saveBizDataModel call.
                response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
            }

            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        return response;
    }


    /**
     * 合并数据
     * @param request 保存数据请求
     * @return 保存结果， 判断仅需判断 Response Code  ，详细说明查看 Response message
     */
    public static BizDataModelCUDResponse merge(BizDataModelCUDRequest request){
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();
            if (bizModel.isRelationModel()){
                // Relation models are rejected with SAVE_1000. The catch below lets errorCode turn
                // that error code into the response code, so the caller gets a non-200 code
                // instead of an exception.
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                        ResManager.loadKDString("关系模型暂时不支持数据合并。",
                                "BizModelSaveServiceHelper_1",
                                "epm-epbs-business", new Object[0]));
            }else {
                // Only non-relation models reach a real merge.
                response.setData(MDDSaveServiceHelper.merge(request));
            }
            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        return response;
    }


    /**
     * 插入或更新数据
     * @param request 保存数据请求
     * @return 保存结果， 判断仅需判断 Response Code ，详细说明查看 Response message
     */
    public static BizDataModelCUDResponse upsert(BizDataModelCUDRequest request){
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            // Table requests skip validityRequest, so neither the model ID nor the business model
            // ID is checked. They need only a data model ID of at least 1: null or 0 is rejected,
            // while 1 passes.
            if (request instanceof BizTableCUDRequest){
                if (null == request.getDataModelId()
                        || request.getDataModelId() < 1){
                    throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                            ResManager.loadKDString("数据模型ID不能为空。",
                                    "BizModelSaveServiceHelper_2",
                                    "epm-epbs-business", new Object[0]));
                }
                // Table requests always take the relational path, whatever model bean they carry,
                // because getBizModel is never read here.
                response.setData(RDSSaveServiceHelper.upsert(request));
            }else {
                // Non-table requests follow the same checks and routing as save, with the
                // relational upsert on the relation branch.
                validityRequest(request);
                BizModelBean bizModel = request.getBizModel();
                if (bizModel.isRelationModel()) {
                    response.setData(RDSSaveServiceHelper.upsert(request));
                } else {
                    response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
                }
            }
            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        return response;
    }

    /**
     * 插入或更新数据
     * @param request 保存数据请求
     * @return 保存结果， 判断仅需判断 Response Code   详细说明查看 Response message
     */
    public static BizDataModelCUDResponse upsertFull(BizDataModelCUDRequest request){
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            // Unlike upsert, every request is validated here, table requests included, so a table
            // request without a valid model ID fails.
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();
            if (bizModel.isRelationModel()){
                response.setData(RDSSaveServiceHelper.upsertFull(request));
            }else {
                response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
            }
            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        return response;
    }


    /**
     * 保存数据
     * @param request 保存数据请求
     * @return 保存结果， 判断仅需判断 Response Code  详细说明查看 Response message
     */
    public static BizDataModelCUDResponse saveFull(BizDataModelCUDRequest request){
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            // Same table-request shortcut as upsert: only the data model ID is checked, and the
            // relational saveFull is always used.
            if (request instanceof BizTableCUDRequest){
                if (null == request.getDataModelId()
                        || request.getDataModelId() < 1){
                    throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                            ResManager.loadKDString("数据模型ID不能为空。",
                                    "BizModelSaveServiceHelper_2",
                                    "epm-epbs-business", new Object[0]));
                }
                response.setData(RDSSaveServiceHelper.saveFull(request));
            }else {
                validityRequest(request);
                BizModelBean bizModel = request.getBizModel();
                if (bizModel.isRelationModel()) {
                    response.setData(RDSSaveServiceHelper.saveFull(request));
                } else {
                    response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
                }
            }
            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        return response;
    }

    /**
     * Throws EpbsDBException with SAVE_1000 when a precondition fails. The public operations catch
     * it and report it through errorCode. A request with modelId 5 and bizModelId null passes only
     * if it is a cube request with a non-empty cube. modelId 0 always fails.
     */
    public static void validityRequest(BizDataModelCUDRequest request){
        if (null == request.getModelId()
                || request.getModelId() < 1){
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                    ResManager.loadKDString("体系ID不能为空。",
                            "BizModelQueryServiceHelper_10",
                            "epm-epbs-business", new Object[0]));
        }
        // Cube requests are recognised by type and checked on the cube string instead of on the
        // business model ID, so their business model ID may be null.
        if (request instanceof BizCubeCUDRequest){
            BizCubeCUDRequest cubeRequest = (BizCubeCUDRequest) request;
            if (StringUtils.isEmpty(cubeRequest.getCube())){
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                        ResManager.loadKDString("业务模型Cube不能为空。",
                                "BizModelQueryServiceHelper_12",
                                "epm-epbs-business", new Object[0]));
            }
        }else{
            if (null == request.getBizModelId()
                    || request.getBizModelId() < 1){
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                        ResManager.loadKDString("业务模型ID（小模型）不能为空。",
                                "BizModelQueryServiceHelper_11",
                                "epm-epbs-business", new Object[0]));
            }
        }
    }

    /**
     * Puts the entries into a new HashMap, so later changes to the response's map do not touch the
     * request's map instance. The initial capacity of 4 is only a sizing hint, and larger maps
     * still grow. When the request has no custom parameters, the response's custom parameters are
     * left as they were.
     */
    public static void setCustomParam(BizDataModelCUDRequest request, BizDataModelCUDResponse response){
        if (null != request.getCustomParam()){
            response.setCustomParam(new HashMap<>(4));
            response.getCustomParam().putAll(request.getCustomParam());
        }
    }

    /**
     * The message is always replaced by the exception's message, which may be null. The code
     * changes only for an EpbsDBException whose error code string is non-empty, so any other
     * exception leaves code 500.
     */
    public static void errorCode(Exception e, BizDataModelCUDResponse response){
        response.setMessage(e.getMessage());
        if (e instanceof EpbsDBException){
            EpbsDBException exception = (EpbsDBException) e;
            // The code string is parsed as a decimal integer and becomes the response code
            // directly; a code of "404", for example, would make the response code 404.
            if (StringUtils.isNotEmpty(exception.getErrorCode().getCode())){
                response.setCode(Integer.parseInt(exception.getErrorCode().getCode()));
            }
        }
    }
}
