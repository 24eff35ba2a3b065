/*
 * Finds out whether a field of a business model is referenced elsewhere by asking a shared list of
 * reference rules in order. getInstance creates the class named in app configuration for the
 * model's source app and stores the ids and range flag that hasRef passes to each rule.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ReflectUtils;

public class BizModelErRefHelper {

    /**
     * Static and shared by every instance; hasRef walks it in list order.
     */
    protected static List<IBizModelErMemberRef> dimDeleteruleList = new ArrayList<>(10);
    private long modelId;
    private long bizModel;
    private long filedId;
    private boolean checkRangeRef;

    public static BizModelErRefHelper getInstance(long modelId, long bizModel, long filedId, boolean checkRangeRef) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(), AppConfigPropEnum.EPBS_ER_TEMPATE_REF);
        // The configured class must be this class or a subclass, or the cast fails.
        BizModelErRefHelper refHelper = (BizModelErRefHelper) ReflectUtils.newInstance(clazz);
        refHelper.modelId = modelId;
        refHelper.bizModel = bizModel;
        refHelper.filedId = filedId;
        refHelper.checkRangeRef = checkRangeRef;
        return refHelper;
    }

    public RefBizTypeEnum hasRef() {
        for (IBizModelErMemberRef iBizModelErRef : dimDeleteruleList) {
            Boolean memberRefResult = iBizModelErRef.check(modelId, bizModel, filedId, checkRangeRef);
            // The first rule that reports a reference decides the result; null means no rule
            // matched, including when the list is empty.
            if (memberRefResult) {
                return iBizModelErRef.getRefBizType();
            }
        }
        return null;
    }
}
