/*
 * Decides whether a dimension can be deleted by running an ordered set of reference rules: first
 * the authorization-setting check, then the business model check. getInstance resolves the helper
 * class from the source application's configuration and sets the dimension id and model id on it.
 * hasRef() returns the first rule result that finds a reference, and hasRef(rule) adds a formatted
 * message when the rule gave only a reference list.
 */
package kd.epm.epbs.business.model.dimension;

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
 * @Description 删除检测引用帮助类
 */
public class DimDeleteRefHelper {
    /**
     * Static and shared across all instances and subclasses; registration order decides which
     * rule's result is reported when several would fail.
     */
    protected static List<IDimDeleteRef> dimDeleteruleList = new ArrayList<>(10);

    static {
        dimDeleteruleList.add(new DimAuthSetRuleRef());
        dimDeleteruleList.add(new DimBizModelDeleteRef());
    }

    private long id;
    private long modelId;

    /**
     * The configured class must be this class or a subclass, otherwise the cast throws; the ids
     * are assigned after construction.
     */
    public static DimDeleteRefHelper getInstance(long id, long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(), AppConfigPropEnum.DIMREF_CACHE_CLASS);
        DimDeleteRefHelper refHelper = (DimDeleteRefHelper)ReflectUtils.newInstance(clazz);
        refHelper.id = id;
        refHelper.modelId = modelId;
        return refHelper;
    }

    public DimRefResult hasRef() {
        for (IDimDeleteRef iBizModelDeleteRef : dimDeleteruleList) {
            DimRefResult refResult = hasRef(iBizModelDeleteRef);
            if (refResult.isHasRef()) {
                return refResult;
            }
        }
        return DimRefResult.success();
    }

    public DimRefResult hasRef(IDimDeleteRef iBizModelDeleteRef) {
        DimRefResult memberRefResult = iBizModelDeleteRef.check(id, modelId);
        if (memberRefResult.isHasRef()) {
            List<RefBean> hasRefList = memberRefResult.getHasRefList();
            // A rule that already set a message, or gave no references, is returned unchanged;
            // otherwise the dimension's number and name plus the rule's type name go into the
            // template.
            if (memberRefResult.getMsg() == null && CollectionUtils.isNotEmpty(hasRefList)) {
                StringBuilder stringBuilder = new StringBuilder();
                RefBizTypeEnum refBizType = iBizModelDeleteRef.getRefBizType();
                String tmplateStr = ResManager.loadKDString("维度“%1$s”被“%2$s”引用，", "DimDeleteRefHelper_1", "epm-epbs-business");
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                String dimInfo = modelCache.getDimensionById(id).getNumber()
                        + " "
                        + modelCache.getDimensionById(id).getNameString();
                String refTypeName = refBizType.getName().getLocaleString() + "";
                RefUtils.buildErrorMsg(hasRefList, tmplateStr, dimInfo, refTypeName, stringBuilder);
                memberRefResult.setMsg(stringBuilder.toString());
            }
            return memberRefResult;
        }
        // A rule without a reference yields a fresh success result rather than the rule's own
        // result object.
        return DimRefResult.success();
    }

}
