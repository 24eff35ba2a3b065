/*
 * Checks whether a business model can be deleted by running an ordered list of reference rules
 * against it and turning the first hit into a readable message. getInstance reads the helper class
 * name from the source application's configuration, creates it by reflection and sets the business
 * model id and owning model id on it. hasRef() then walks the shared rule list, and hasRef(rule)
 * runs one rule and, when needed, formats its reference list into the result's message.
 */
package kd.epm.epbs.business.model.bizmodel.ref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.model.refUtils.RefUtils;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ReflectUtils;

/**
 * @Description 业务模型删除检测引用帮助类
 */
public class BizModelDeleteRefHelper {
    /**
     * Static, so it is shared by every instance and any subclass; a rule added here affects all
     * checks, and rules run in list order.
     */
    protected static List<IBizModelDeleteRef> dimDeleteruleList = new ArrayList<>(10);

    static {
        dimDeleteruleList.add(new BizModelDeleteRef());
    }

    private long id;
    private long modelId;

    /**
     * The configured class must be this class or a subclass, otherwise the cast throws; id and
     * modelId are set only after construction, so a subclass constructor cannot rely on them.
     */
    public static BizModelDeleteRefHelper getInstance(long id, long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(), AppConfigPropEnum.BIZMODELREF_CACHE_CLASS);
        BizModelDeleteRefHelper refHelper = (BizModelDeleteRefHelper)ReflectUtils.newInstance(clazz);
        refHelper.id = id;
        refHelper.modelId = modelId;
        return refHelper;
    }

    /**
     * Stops at the first rule that reports a reference, so later rules run only when earlier ones
     * find nothing.
     */
    public BizModelRefResult hasRef() {
        for (IBizModelDeleteRef iBizModelDeleteRef : dimDeleteruleList) {
            BizModelRefResult refResult = hasRef(iBizModelDeleteRef);
            if (refResult.isHasRef()) {
                return refResult;
            }
        }
        return BizModelRefResult.success();
    }

    public BizModelRefResult hasRef(IBizModelDeleteRef iBizModelDeleteRef) {
        BizModelRefResult memberRefResult = iBizModelDeleteRef.check(id, modelId);
        if (memberRefResult.isHasRef()) {
            List<RefBean> hasRefList = memberRefResult.getHasRefList();
            // A message is composed only when the rule left it null and supplied references; a
            // rule that set its own message keeps it unchanged.
            if (memberRefResult.getMsg() == null && CollectionUtils.isNotEmpty(hasRefList)) {
                StringBuilder stringBuilder = new StringBuilder();
                RefBizTypeEnum refBizType = iBizModelDeleteRef.getRefBizType();
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                String tmplateStr = ResManager.loadKDString("模型“%1$s”被“%2$s”引用，", "BizModelDeleteRefHelper_1", "epm-epbs-business");
                String modelInfo = modelCache.getBizModelById(id).getNumber()
                        + " "
                        + modelCache.getBizModelById(id).getNameString();
                String refTypeName = refBizType.getName().getLocaleString() + "";
                RefUtils.buildErrorMsg(hasRefList, tmplateStr, modelInfo, refTypeName, stringBuilder);
                memberRefResult.setMsg(stringBuilder.toString());
            }
            return memberRefResult;
        }
        // A rule without a reference yields a fresh success result rather than the rule's own
        // result object.
        return BizModelRefResult.success();
    }

}
