package kd.epm.epbs.common.cache.permset.bean;

/**
 * A referenced model and the permission group its grants are made under.
 */
public class RefModelItem {

    private final long modelId;

    private final long bizGroupId;

    public RefModelItem(long modelId, long bizGroupId) {
        this.modelId = modelId;
        this.bizGroupId = bizGroupId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizGroupId() {
        return bizGroupId;
    }
}
