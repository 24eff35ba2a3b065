/*
 * Filters a model dimension's custom property beans down to those visible in a view group. The
 * view group is either passed in directly or taken from the view's group ID in the model cache.
 * The visible property IDs come from a query on the model's property-definition entity, matching
 * rows whose viewgpids contain that group. The dimension's cached beans are then kept only if
 * their ID is in that list.
 */
package kd.epm.epbs.business.model.prop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;

public class PropServiceHelper {


    /**
     * 过滤视图可见属性
     * @param modelId
     * @param dimId
     * @param viewId
     * @return
     */
    public static Collection<PropBean> filterPropBeans(Long modelId, Long dimId, Long viewId) {
        // Passing a null group makes the lookup use the view's own group.
        return filterPropBeans(modelId,dimId,viewId,null);
    }


    /**
     * 过滤属性
     * @param modelId
     * @param dimId
     * @param viewId
     * @param viewgpid
     * @return
     */
    public static Collection<PropBean> filterPropBeans(Long modelId, Long dimId, Long viewId, Long viewgpid) {
        List<PropBean> filteredProps = new ArrayList<>(16);
        try{
            // The property beans come from the per-model, per-dimension cache, while the visible
            // IDs come from a fresh query.
            EpbsPropCache epbsPropCache = EpbsPropCacheHelper.get(modelId, dimId);
            List<Long> idlist = PropServiceHelper.getPropsIdList(modelId, viewId,viewgpid);
            Collection<PropBean> props = epbsPropCache.getProps();
            for (PropBean prop : props){
                // The cached props keep their order; the ID list only decides membership.
                if(idlist.contains(prop.getId())){
                    filteredProps.add(prop);
                }
            }
            return filteredProps;
        }catch (Exception e){
            // Any failure, from the cache or from the query, is replaced by one localized business
            // exception, and the original cause is not attached.
            throw new KDBizException(ResManager.loadKDString("自定义属性加载错误。", "DimViewPropHelper_1", "epm-epbs-business",new Object[0]));
        }
    }


    public static List<Long> getPropsIdList(Long modelId, Long viewId){
        // Looks up the group from the view, as the four-argument filter does with a null group.
        return getPropsIdList(modelId,viewId,null);
    }

    /**
     * 获取视图可见属性列表
     * @param modelId
     * @param viewId
     * @return
     */
    public static List<Long> getPropsIdList(Long modelId, Long viewId, Long gpViewId){
        List<Long> idlist = new ArrayList<>(16);
        // Defaults to 0, so a view missing from the model cache queries group 0 instead of
        // failing.
        long groupId = 0;
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        // An explicit group ID takes precedence, and viewId is then not read.
        if(gpViewId == null){
            ViewBean viewById = epbsModelCache.getViewById(viewId);
            if(viewById != null){
                groupId = viewById.getGroupId();
            }
        }else{
            groupId = gpViewId;
        }
        // viewgpids is a multi-value base-data field, so a property matches when any of its groups
        // equals groupId.
        QFilter qFilter = new QFilter("viewgpids.fbasedataid", "in",groupId);
        // The entity name is resolved through the model cache, so each model queries its own
        // property-definition entity.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(epbsModelCache.getMetaDataEntity("epbs_propertydefined"), "id,viewgpids", qFilter.toArray());
        for(DynamicObject dynamicObject : dynamicObjectCollection){
            long id = dynamicObject.getLong("id");
            idlist.add(id);
        }
        return idlist;
    }
}
