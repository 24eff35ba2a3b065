/*
 * Works out, for a user context, the permission bean of each referenced model: a filter, hidden
 * fields and a filter-config flag. get returns early for admins and keeps only the ids the auth
 * set accepts through checkRefModel. DataPermCacheHelper then hands back items per ref model for
 * the injected handler to fold into a bean.
 */
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.IRefModelHandler;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.bean.RefModelItem;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;

/**
 * 结构化模型的权限判断
 *
 */
public class RelationalModelPermService<R> implements IPermService{

    /**
     * 权限处理器
     */
    private IRefModelHandler handler;


    public RelationalModelPermService(IRefModelHandler handler){
        // One handler instance is reused for every ref model and every call, and init runs before
        // each model's items are handled.
        this.handler = handler;
    }

    public final RefModelPermBean<R> get(IPermContext _ctx, Long refModelId){
        // Ids with no bean, including every id for admins, resolve to RefModelPermBean.EMPTY.
        return get(_ctx, Collections.singleton(refModelId)).getOrDefault(refModelId, RefModelPermBean.EMPTY);
    }


    public List<RefModelItem> hitRefModelSet(IPermContext _ctx, Collection<Long> refModelIds){
        AuthSetBeanCache authSet = _ctx.getAuthSetCache();

        // Each kept id is wrapped as a RefModelItem with the same value in both positions.
        return refModelIds.stream().filter(e -> authSet.checkRefModel(e))
                .map(e -> new RefModelItem(e, e)).collect(Collectors.toList());
    }

    public final Map<Long, RefModelPermBean<R>> get(IPermContext _ctx, Collection<Long> refModelIds){
        Map<Long, RefModelPermBean<R>> res = new HashMap<>(16);

        // Admins get an empty map, meaning no ref model is restricted.
        if(_ctx.isAdmin()){
            return res;
        }


        List<RefModelItem> pairs = hitRefModelSet(_ctx, refModelIds);

        if(pairs.isEmpty()){
            return res;
        }

        DataPermCacheHelper.hitRefModel(_ctx, pairs, map -> {
            map.forEach((refmodelid, items) -> {
                handler.init(_ctx, refmodelid);
                items.forEach(item -> handler.handle(item.getItem()));
                // A bean is stored only when the handler produced a filter or hidden fields.
                // Otherwise the model stays absent, and the single-id get returns EMPTY for it.
                if(handler.getQFilter() != null || handler.getHiddenFields() != null){
                    res.put(refmodelid, new RefModelPermBean<>(handler.getQFilter(), handler.getHiddenFields(), handler.hasQfPermConfig()));
                }
            });
            return false;
        });
        return res;
    }
}
