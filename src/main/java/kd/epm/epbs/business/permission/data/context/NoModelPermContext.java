/*
 * Business permission context for apps that have no model: admin status and the authorisation set
 * come from the app type instead of the model. Each constructor installs a
 * BizDataPerm2CreatorHandler, so records the user created are added or excluded according to the
 * creator rule.
 */
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.business.permission.admin.AppTypeAdminContext;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.AuthSetServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 无模型的权限
 */
public class NoModelPermContext extends BizPermContext {

    private AppTypeEnum appType;

    public NoModelPermContext(AppTypeEnum appType, Long modelId, String bizNum, DataPermTypeEnum dataPermType) {
        super(modelId, bizNum, dataPermType);
        this.appType = appType;
        setHandler(new BizDataPerm2CreatorHandler());
    }

    private NoModelPermContext(AppTypeEnum appType, Long modelId, Long bizModelId, String bizNum, DataPermTypeEnum dataPermType) {
        super(modelId, bizModelId, bizNum, dataPermType);
        this.appType = appType;
        setHandler(new BizDataPerm2CreatorHandler());
    }

    @Override
    public boolean isAdmin() {
        // The user counts as an admin when the admin lookup for this user and app type returns any
        // id. getUserId must not be null, because its longValue is taken.
        return CollectionUtils.isNotEmpty(BizAdminHelper.getAdminIds(new AppTypeAdminContext(getUserId().longValue(),
                new AppTypeEnum[]{appType})));
    }

    @Override
    public AuthSetBeanCache getAuthSetCache() {
        // Looks up the authorisation set by model id and app number, instead of through the model
        // cache used by default.
        return AuthSetServiceHelper.getCache(getModelId(), appType.getAppNum());
    }
}
