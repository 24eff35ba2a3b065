/*
 * Carries the inputs of a data-permission check for one model: model id, business model ids,
 * permission type, view id and a custom parameter of type R. The user id, admin flag, role ids and
 * role versions are resolved on first read and then cached in their fields. So setUserId or
 * setModelId must come before the first getUserId, isAdmin, getRoleIds or getRoles call to affect
 * those values. getHandler hands out a fresh default handler bound to this context on each call.
 */
package kd.epm.epbs.business.permission.data.context;

import com.google.common.collect.Sets;

import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.epm.epbs.business.permission.data.DataPermServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.permission.data.context.RoleVersionBean;

/**
 * 自定义数据权限上下文实现
 *
 */
public abstract class PermContext<R> implements IPermContext<R> {

    private static final long serialVersionUID = -8360081832756506901L;

    /**
     * 模型id.
     */
    private Long modelId;

    /**
     * 视图id.
     */
    private long viewId;

    /**
     * 当前用户是否是管理员.
     */
    private Boolean isAdmin;

    /**
     * 业务模型id.
     */
    private Collection<Long> bizModelIds;

    /**
     * 数据权限处理器.
     */
    protected IDataPermHandler handler;

    /**
     * 当前用户id.
     */
    private Long userId;

    /**
     * 当前的数据权限类型.
     */
    private DataPermTypeEnum dataPermType;

    /**
     * Role ids from DataPermServiceHelper; null until getRoleIds first runs.
     */
    private Collection<Long> roleIds;

    /**
     * Role versions of the user; null until getRoles first runs.
     */
    private Collection<RoleVersionBean> roles;

    /**
     * Free payload of type R; nothing in this class reads it.
     */
    private R customParam;
    
    public PermContext(Long modelId, DataPermTypeEnum dataPermType) {
        this(modelId, modelId, dataPermType);
    }

    public PermContext(Long modelId, Long bizModelId, DataPermTypeEnum dataPermType) {
        this.modelId = modelId;
        // A set, so the one-id constructor yields a single element: model 100 gives {100}, while
        // model 100 with business model 200 gives {100, 200}.
        this.bizModelIds = Sets.newHashSet(modelId, bizModelId);
        this.dataPermType = dataPermType;
    }

    @Override
    public long getViewId() {
        return viewId;
    }

    @Override
    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Collection<Long> getBizModelIds() {
        return bizModelIds;
    }

    @Override
    public void setBizModelIds(Collection<Long> bizModelIds) {
        this.bizModelIds = bizModelIds;
    }

    @Override
    public Long getUserId() {
        if (this.userId == null) {
            // Stored on first use, so later calls keep this user even if the request context
            // changes.
            this.userId = RequestContext.getOrCreate().getCurrUserId();
        }
        return userId;
    }

    /**
     * 未设置时取当前请求用户id.
     *
     * @param userId
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public boolean isAdmin() {
        if (this.isAdmin == null) {
            // Null means not yet computed. The user counts as admin when modelId is in the user's
            // limited model list, and the cached answer is not refreshed by a later setModelId.
            isAdmin = ModelPermHelper.getLimitedModelListByUser().contains(getModelId());
        }
        return this.isAdmin;
    }

    @Override
    public IDimDataPermHandler getHandler() {
        // A new handler is built on every call rather than reusing the handler field.
        DefaultDataPermHandler defaultDataPermHandler = new DefaultDataPermHandler();
        defaultDataPermHandler.setContext(this);
        return defaultDataPermHandler;
    }

    /**
     * 获取当前的数据权限类型.
     *
     * @return
     */
    @Override
    public DataPermTypeEnum getDataPermType() {
        return dataPermType;
    }

    @Override
    public void setDataPermType(DataPermTypeEnum dataPermType) {
        this.dataPermType = dataPermType;
    }

    public Collection<Long> getRoleIds() {
        if (this.roleIds == null) {
            // The query receives the whole context, so its state at the first call decides the
            // cached ids.
            this.roleIds = DataPermServiceHelper.queryDataPermRoleIds(this);
        }
        return this.roleIds;
    }

    @Override
    public Collection<RoleVersionBean> getRoles() {
        if (this.roles == null) {
            // Keyed by getUserId, so any setUserId call must come before the first getRoles.
            this.roles = DataPermServiceHelper.queryRoleVersions(getUserId());
        }
        return this.roles;
    }

    @Override
    public R getCustomParam() {
        return customParam;
    }

    @Override
    public void setCustomParam(R customParam) {
        this.customParam = customParam;
    }

    @Override
    public String toString() {
        // Gives the id set's text, then "|" and the type's value when a type is set; with no type
        // it gives the set text alone.
        return getBizModelIds().toString() + (getDataPermType() == null ? "" : ("|" + getDataPermType().getVal()));
    }
}
