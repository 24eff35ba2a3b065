/*
 * Model deletion check that queries the model's business domains through the entity name resolved
 * from the model cache for epbs_businessdomain. Any row that passes both filters becomes a
 * blocking reference carrying the domain's number and name.
 */
package kd.epm.epbs.business.model.sysmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Business domains of the model, other than the default domain created with it, block its deletion.
 */
public class ModelDeleteBusDomainRef implements IModelDeleteRef {

    @Override
    public ModelRefResult check(long id) {
        // The two filters are combined with AND. For example, a model holding only
        // Default_Business_Domain yields zero rows and passes, while one extra domain D1 yields
        // one row and fails.
        DynamicObjectCollection rows = QueryServiceHelper.query(EpbsModelCacheHelper.get(id).getMetaDataEntity("epbs_businessdomain"),
                "id,number,name", new QFilter("model", QCP.equals, id).and(new QFilter("number", QCP.not_equals, "Default_Business_Domain")).toArray());
        if (rows.isEmpty()) {
            return ModelRefResult.success();
        }
        List<RefBean> hasRefList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // The RefBean id is the model id, not the domain's own id; the query selects the
            // domain id but this loop never reads it.
            hasRefList.add(new RefBean(id, row.getString("number"), row.getString("name")));
        }
        return ModelRefResult.fail(hasRefList);
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.MODEL;
    }
}
