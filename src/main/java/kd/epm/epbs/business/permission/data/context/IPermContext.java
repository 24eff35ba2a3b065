/*
 * Shared state of one permission check: model and business models, view, user, admin flag,
 * permission type, roles, dimension handler and a custom parameter. The defaults recognise
 * property-value forms by a name suffix and load the authorisation set from the model cache by
 * model id. Contexts without a model override that lookup.
 */
package kd.epm.epbs.business.permission.data.context;

import java.io.Serializable;
import java.util.Collection;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.permission.data.context.RoleVersionBean;

public interface IPermContext<T> extends Serializable {

    public long getViewId();

    public void setViewId(long viewId);

    Long getModelId();

    void setModelId(Long modelId);

    Collection<Long> getBizModelIds();

    void setBizModelIds(Collection<Long> bizModelIds);

    Long getUserId();

    boolean isAdmin();

    IDimDataPermHandler getHandler();

    DataPermTypeEnum getDataPermType();

    void setDataPermType(DataPermTypeEnum dataPermType);

    Collection<RoleVersionBean> getRoles();


    default boolean isDefinedPropertyFormId(String formId) {
        // Null, an empty string or any other suffix returns false.
        if (StringUtils.isNotEmpty(formId) && formId.endsWith("propertydefinedvalue")) {
            return true;
        }
        return false;
    }

    // 额外的自定义附加信息，比如说具体的功能编号等。
    <T> T getCustomParam();

    void setCustomParam(T customParam);

    default AuthSetBeanCache getAuthSetCache() {
        return ModelCacheHelper.get(getModelId()).getAuthSet();
    }
}
