/*
 * Reports which of the given member ids are used as the default currency of a row in the model's
 * member-of-entity metadata. Each matching row becomes one reference entry, with a localized
 * message that names the row. Unlike the relation and cube checks, it runs the same whether or not
 * the property-value flag is set.
 */
package kd.epm.epbs.business.model.memberref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * @Description 基础资料
 */
public class BaseDataRef implements IMemberRef {
    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        try {
            // The filter keeps only rows whose defcurrency is in memberIds, so each row's
            // defcurrency is one of the checked ids and becomes the RefBean's member id.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_memberofentity"), "number,name,defcurrency",
                    new QFilter[]{new QFilter("defcurrency", "in", memberIds)});
            List<RefBean> list = new ArrayList<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                list.add(new RefBean(dynamicObject.getLong("defcurrency"),
                        String.format(ResManager.loadKDString("被成员“%1$s”默认币字段引用。","BaseDataRef_2",
                                "epm-epbs-business", new Object[0]), dynamicObject.getString("name"))));
            }
            if (list.isEmpty()) {
                return MemberRefResult.success();
            }
            return MemberRefResult.fail(list);
        } catch (Throwable e) {
            // Any failure, checked or not, is rethrown unchecked with the original as its cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.BASEDATA;
    }
}
