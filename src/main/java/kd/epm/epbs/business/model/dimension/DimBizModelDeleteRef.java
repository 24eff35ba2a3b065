/*
 * Collects the business domains and business models that use a dimension, so its deletion can be
 * blocked. Two metadata entities are queried for rows pointing at the dimension id, each row is
 * folded into a map that drops duplicate keys, and all distinct entries come back as RefBean items
 * for the dimension helper to turn into a message.
 */
package kd.epm.epbs.business.model.dimension;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * @Description 维度引用业务模型规则检测
 */
public class DimBizModelDeleteRef implements IDimDeleteRef {
    @Override
    public DimRefResult check(long id, long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // 查看该维度被哪些业务模型引用维度
        DynamicObjectCollection hasRefDyObjCollection = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimmodelref"),
                "id,dimension.name,businessdomain,businessdomain.number,businessdomain.name,bizmodel.number,bizmodel.name",
                new QFilter("dimension", QCP.equals, id).toArray());
        List<RefBean> hasRefList = Lists.newArrayListWithExpectedSize(16);
        // map holds relation-model references and mapInherit dimension-model references; both are
        // keyed so repeated rows collapse into one entry.
        HashMap<String, String> map = new HashMap<>(16);
        HashMap<String, String> mapInherit = new HashMap<>(16);

        // 维度模型引用
        for(DynamicObject hasRefDyObj : hasRefDyObjCollection) {
            String number = hasRefDyObj.getString("businessdomain.number");
            String name = hasRefDyObj.getString("businessdomain.name");
            // Keyed by domain number, so several rows from one domain become a single entry whose
            // name comes from the last row read.
            mapInherit.put(number, name);
        }

        DynamicObjectCollection hasRelationRefDyObjCollection = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_relationmodelentity"),
                "id,number,name,bizmodel.number,bizmodel.name,bizmodel.businessdomainid.name,bizmodel.businessdomainid.number",
                new QFilter("dimension", QCP.equals, id).toArray());
        for(DynamicObject hasRefDyObj : hasRelationRefDyObjCollection) {
            // The key combines domain number, domain name and business model number, e.g. D01,
            // Sales and BM1 give "D01 Sales-BM1"; the value is the business model name.
            String number = hasRefDyObj.getString("bizmodel.businessdomainid.number") + " "
                    + hasRefDyObj.getString("bizmodel.businessdomainid.name") + "-"
                    + hasRefDyObj.getString("bizmodel.number");
            String name = hasRefDyObj.getString("bizmodel.name");
            map.put(number, name);
        }

        // Relation-model entries are listed before dimension-model entries; order within each
        // group follows HashMap iteration and is not fixed.
        for(Map.Entry<String, String> stringStringEntry : map.entrySet()) {
            hasRefList.add(new RefBean(id, stringStringEntry.getKey(), stringStringEntry.getValue()));
        }

        for(Map.Entry<String, String> stringStringEntry : mapInherit.entrySet()) {
            hasRefList.add(new RefBean(id, stringStringEntry.getKey(), stringStringEntry.getValue()));
        }

        // An entry from either query is enough to make the check fail.
        if (CollectionUtils.isNotEmpty(hasRefList)) {
            return DimRefResult.fail(hasRefList);
        }

        return DimRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.MODEL;
    }
}
