/*
 * Finds relation-model entries whose dimension-member rows point at any of the given member ids.
 * Each matching row becomes one reference, with a localized message naming the business model and
 * the entry's number and name. Property values are not checked and always succeed.
 */
package kd.epm.epbs.business.model.memberref;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * @Description 关联数据 查询单个或多个成员有没有被关联数据引用
 */
public class RelationDataRef implements IMemberRef {
    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        if (isPropValue) {
            return MemberRefResult.success();
        }
        List<RefBean> hasRefList = Lists.newArrayListWithExpectedSize(16);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // Because the sub-entry member id is selected, each returned row carries the specific
        // referenced id, which becomes the RefBean's member id.
        DynamicObjectCollection refs = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_relationmodelentity"),
                "id,bizmodel.name,bizmodel.number,number,name,dimmembers.memberid",
                new QFilter("dimmembers.memberid", "in", memberIds).toArray());
        for (DynamicObject hasRefDyObj : refs) {
            long memberId = hasRefDyObj.getLong("dimmembers.memberid");
            String number = hasRefDyObj.getString("number");
            String name = hasRefDyObj.getString("name");
            String bizmodelNumber = hasRefDyObj.getString("bizmodel.number");
            String bizmodelName = hasRefDyObj.getString("bizmodel.name");
            hasRefList.add(new RefBean(memberId,
                    String.format(ResManager.loadKDString("【模型引用】“%1$s %2$s”的字段“%3$s %4$s”",
                            "RelationDataRef_1", "epm-epbs-business", new Object[0]), bizmodelNumber, bizmodelName, number, name)));
        }
        // An empty list means no relation model references any of the ids in this batch.
        if (CollectionUtils.isNotEmpty(hasRefList)) {
            return MemberRefResult.fail(hasRefList);
        }
        return MemberRefResult.success();
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        // When a reference carries no message of its own, MemberRefHelper uses this type's name to
        // build one.
        return RefBizTypeEnum.MODEL;
    }
}
