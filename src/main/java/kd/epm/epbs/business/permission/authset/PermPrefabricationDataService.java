/*
 * Seeds a model's authorization sets by copying the app's template sets, stored with model_id 0.
 * Each copy is given the new model id and creator/modifier stamps, and the copies are saved
 * together. needAuthSet lets subclasses skip templates.
 */
package kd.epm.epbs.business.permission.authset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CloneHelper;

public class PermPrefabricationDataService {

    public void genDefaultAuthSet(Long modelId, AppTypeEnum appType) {
        QFilter qf = new QFilter("appnum", "=", appType.getAppNum());
        // 先判断模型数据是否已经初始化,初始化过不执行
        if (QueryServiceHelper.exists("epbs_auth_set", new QFilter[]{qf, new QFilter("model_id", "=", modelId)})) {
            return;
        }
        CloneUtils cloneUtils = CloneHelper.getCloneUtils();
        // The same filter object now selects the app's templates.
        qf.and("model_id", "=", 0L);
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("epbs_auth_set",
                qf.toArray(), null, -1);
        if (objects.isEmpty()) {
            return;
        }
        // 元数据
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_auth_set");
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        Date time = TimeServiceHelper.now();
        List<DynamicObject> list = new ArrayList<>(10);
        for (DynamicObject dy : BusinessDataServiceHelper.load(objects.toArray(), dataEntityType)) {
            // The clone is re-pointed to the new model before it is tested and saved.
            DynamicObject clone = (DynamicObject) cloneUtils.clone(dataEntityType, dy);
            clone.set("model_id", modelId);

            if (needAuthSet(clone)) {
                // 设置填充信息
                clone.set("creator", currUserId);
                clone.set("createtime", time);
                clone.set("modifier", currUserId);
                clone.set("modifytime", time);
                list.add(clone);
            }

        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * 是否需要生成该授权集合
     *
     * @param dy 「epbs_auth_set」  对象
     * @return boolean
     */
    protected boolean needAuthSet(DynamicObject dy) {
        // By default, every template is copied.
        return true;
    }
}
