/*
 * Offers a static syncDimStruct entry point taking a model cache and business model, with an
 * overload that forwards null dimension and group ids.
 */
package kd.epm.epbs.business.relation;

import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class RdMetaServiceHelper {


    public static void syncDimStruct(EpbsModelCache modelCache, BizModelBean bizModelBean) {
        syncDimStruct(modelCache, bizModelBean, null, null);
    }

    public static void syncDimStruct(EpbsModelCache modelCache, BizModelBean bizModelBean, Long dimId,
                                     Long groupId) {
    }



}
