/*
 * Reads and updates sending-side report schemes in "epbs_mc_rptscheme" and sends a scheme's first
 * notice to the receiving tenant. query loads one record, and gen turns it into a bean.
 * updateRptUpTime stamps the update time and modifier with direct SQL. sendPreNotice fills in
 * model names and tenant info, calls the web API and always returns a result instead of throwing.
 */
package kd.epm.epbs.business.erp.report.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.openapi.McRptSchemeWebApiService;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.AppDatasetEnum;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;

public class McRptSchemeService {

    private static Log log = LogFactory.getLog(McRptSchemeService.class);

    private McRptSchemeService() {
    }

    public static McRptSchemeService getInstance(){
        return new McRptSchemeService();
    }

    public McRptSchemeBean query(Long schemeId){
        // Only the listed fields are loaded; gen reads tarmodel, tarbizmodel and config itself,
        // along with whatever McRptSchemeBean.setter reads.
        return gen(BusinessDataServiceHelper.loadSingle(schemeId, "epbs_mc_rptscheme",
                "id,name,number,description,config,model_id,bizmodel_id,"
                        + "tarbizmodel,tarmodel,tarbizmodelname,tarmodelname"));
    }

    public McRptSchemeBean gen(DynamicObject dy){
        McRptSchemeBean bean = new McRptSchemeBean();
        McRptSchemeBean.setter(bean, dy);
        bean.setTargetModelId(dy.getLong("tarmodel"));
        bean.setTargetBizModelId(dy.getLong("tarbizmodel"));
        bean.setConfig(dy.getString("config"));
        return bean;
    }

    public void updateRptUpTime(Long schemeId){
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_mc_rptscheme");
        // The table name is the entity's alias. fuptime and fmodifytime each get their own
        // TimeServiceHelper.now() call, and fmodifier gets the current user.
        String sql = String.format("update %s set fuptime = ?,fmodifier= ?,fmodifytime = ? where fid = ?;", dataEntityType.getAlias());
        // The SQL runs on the EPBS database route, going around the entity save path.
        DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql, new Object[]{
                TimeServiceHelper.now(),
                RequestContext.getOrCreate().getCurrUserId(),
                TimeServiceHelper.now(),
                schemeId});
    }

    public boolean check(McRptSchemeBean bean){
        // Accepts every bean.
        return true;
    }

    public CustomApiResult sendPreNotice(McRptSchemeBean schemeBean){
        CustomApiResult res = null;
        try {
            BaseModelBean model = ModelCacheHelper.get(schemeBean.getModelId()).getModel();
            schemeBean.setModelName(model.getName());
            // The biz model name is looked up only when IDUtils finds the id not null, using the
            // big-model entity of the model's source app.
            if (IDUtils.isNotNull(schemeBean.getBizModelId())){
                String bigModelEntity = AppDatasetEnum.getByNumber(model.getSrcAppNum()).getBigModelEntity();
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(schemeBean.getBizModelId(), bigModelEntity);
                schemeBean.setBizModelName(dy.getLocaleString("name"));
            }
            schemeBean.setTenantInfo(McRptSchemeWebApiService.getChildTenantInfo());
            OpenApiRequest request = new OpenApiRequest();
            // The request carries type "1" and the whole scheme bean serialized as JSON.
            request.addParam("type", "1");
            request.addParam("mcReportScheme", JSONUtils.toString(schemeBean));
            res = new McRptSchemeWebApiService().invokeApi(schemeBean.getTenantBean(), request);
        }catch (Exception e){
            log.error("上报方案step one执行异常：", e);
            res = CustomApiResult.fail("001", e.getMessage());
        }finally {
            // Also covers invokeApi returning null, so callers never receive null.
            if(res == null){
                res = CustomApiResult.fail("001", "unkown exception.");
            }
        }
        return res;
    }
}
