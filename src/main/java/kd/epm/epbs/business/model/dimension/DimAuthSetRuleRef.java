/*
 * Reports a dimension as referenced when an authorization-setting record of the same model has an
 * entry with this dimension's number and its type's member tree entity.
 */
package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

public class DimAuthSetRuleRef implements IDimDeleteRef {
    @Override
    public DimRefResult check(long id, long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimensionBean dim = modelCache.getDimensionById(id);

        String numberDim = dim.getNumber();
        String memberTreemodel = dim.getDimType().getMemberTreemodel();
        // All three conditions must match: the model, the entry's dimension number and the entry's
        // entity number taken from the dimension type.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("entryentity.dimnumber", QCP.equals, numberDim);
        qFilter.and("entryentity.entitynumber", QCP.equals, memberTreemodel);

        DynamicObjectCollection query = QueryServiceHelper.query("epbs_auth_set", "entryentity.dimnumber,entryentity.entitynumber", qFilter.toArray());
        String msg = "";
        // Only rows with a non-empty dimension number count, so an empty query result yields
        // success.
        if(query.stream().anyMatch(e -> StringUtils.isNotEmpty(e.getString("entryentity.dimnumber")))) {
            msg = String.format(ResManager.loadKDString("维度“%s”被授权设置引用。", "DimAuthSetRuleRef_1", "epm-epbs-business"), dim.getNameString());
        }

        // Fails with the text built above; a blank text means no reference was found.
        if(StringUtils.isNotBlank(msg)) {
            return DimRefResult.failMsg(msg);
        }
        return DimRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.AUTH_SET;
    }
}
