/*
 * Runs a scheduled job that enables business models in bulk. It rebuilds a BizModelService from
 * the serialized PARAM_CTX parameter and a QFilter from the qFilter string, then loads the
 * matching epbs_bizmodel records through the model's metadata and passes them to batchEnable. The
 * returned id-to-message map is reported as custom data under the key result; if anything is
 * thrown, the stack trace text is reported under that key instead.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class BizModelEnableTask extends AbstractTask {


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) {
        Map<String, Object> data = new HashMap<>(16);
        try {
            feedbackProgress(0, ResManager.loadKDString("正在执行任务","ModelImportTask_1", "epm-epbs-business", new Object[0]), null);
            BizModelService bizModelService = (BizModelService) ObjectSerialUtil.deSerializedBytes(param.get("PARAM_CTX").toString());
            String qFilterStr = (String) param.get("qFilter");
            QFilter qFilter = QFilter.fromSerializedString(qFilterStr);
            EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(bizModelService.getModelId());
            feedbackProgress(10);
            // Only the enable, type and id fields are loaded, which is all batchEnable is given to
            // work with.
            DynamicObject[] bizModels = BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_bizmodel"), "enable,type,id", qFilter.toArray());
            Map<Long,String> longStringMap = bizModelService.batchEnable(true, bizModels);
            data.put("result",longStringMap);
            feedbackProgress(100);
            feedbackCustomdata(data);
        } catch (Throwable e){
            data.put("result", CommonServiceHelper.getStackTraceStr(e));
            feedbackCustomdata(data);
        } finally {
            // Runs on both the success and the failure path, so the reported progress ends at 100
            // even when an exception skipped the earlier call.
            feedbackProgress(100);
        }
    }
}
