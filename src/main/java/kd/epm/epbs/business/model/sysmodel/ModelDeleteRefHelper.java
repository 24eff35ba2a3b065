/*
 * Checks whether a model can be deleted by running reference checkers in a fixed order and turning
 * the first hit into a readable message. Helpers must come from getInstance, because it picks the
 * subclass configured for the model's source app. It also sets the model id that both hasRef
 * methods pass to the checkers.
 */
package kd.epm.epbs.business.model.sysmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.model.refUtils.RefUtils;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ReflectUtils;

public class ModelDeleteRefHelper {

    /**
     * This list is static, so every helper instance shares it. The order of addition below decides
     * which checker is reported when several find references.
     */
    protected static List<IModelDeleteRef> dimDeleteruleList = new ArrayList<>(10);

    private long id;

    static {
        dimDeleteruleList.add(new ModelDeleteBusDomainRef());
        dimDeleteruleList.add(new ModelDeleteBizModelRef());
    }


    //按模型来源应用配置的实现类创建实例
    public static ModelDeleteRefHelper getInstance(long id) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(id);
        String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(), AppConfigPropEnum.MODELREF_CACHE_CLASS);
        // The configured class must be this helper or a subclass, or the cast throws.
        ModelDeleteRefHelper refHelper = (ModelDeleteRefHelper) ReflectUtils.newInstance(clazz);
        refHelper.id = id;
        return refHelper;
    }

    public ModelRefResult hasRef() {

        // The loop stops at the first checker that reports a reference, so later checkers are not
        // run.
        for (IModelDeleteRef iBizModelDeleteRef : dimDeleteruleList) {
            ModelRefResult refResult = hasRef(iBizModelDeleteRef);
            if (refResult.isHasRef()) {
                return refResult;
            }
        }
        return ModelRefResult.success();
    }

    public ModelRefResult hasRef(IModelDeleteRef iBizModelDeleteRef) {
        ModelRefResult memberRefResult = iBizModelDeleteRef.check(id);
        if (memberRefResult.isHasRef()) {

            List<RefBean> hasRefList = memberRefResult.getHasRefList();
            // A message already set by the checker is kept. A generated message needs at least one
            // referencing bean.
            if (memberRefResult.getMsg() == null && CollectionUtils.isNotEmpty(hasRefList)) {
                StringBuilder stringBuilder = new StringBuilder();
                RefBizTypeEnum refBizType = iBizModelDeleteRef.getRefBizType();


                String tmplateStr = ResManager.loadKDString("体系%1$s被%2$s引用，", "ModelDeleteRefHelper_1","epm-epbs-business");
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(id);
                // The model's display number and name, joined by a space, fill the first template
                // slot. The type name followed by the entries fills the second.
                String modelInfo = modelCache.getModel().getShowNumber() + " " + modelCache.getModel().getNameString();
                String refTypeName = refBizType.getName().getLocaleString() + "";
                RefUtils.buildErrorMsg(hasRefList, tmplateStr, modelInfo, refTypeName, stringBuilder);
                memberRefResult.setMsg(stringBuilder.toString());
            }

            return memberRefResult;
        } else {
            return ModelRefResult.success();
        }
    }
}
