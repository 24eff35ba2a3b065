package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.cache.permset.AuthSetServiceHelper;

/**
 * What is cached of one model for every application: the model itself and, through the auth-set
 * cache, its data permission settings.
 */
public class ModelCache {

    private final BaseModelBean model;

    public ModelCache(BaseModelBean model) {
        this.model = model;
    }

    public BaseModelBean getModel() {
        return model;
    }

    /**
     * The data permission settings of the model, as set up in the application it was created in.
     */
    public AuthSetBeanCache getAuthSet() {
        return AuthSetServiceHelper.getCache(model.getId(), model.getSrcAppNum());
    }
}
