/*
 * Carries the context shared by every log row of one save call. The model id selects the model
 * cache, and the dimension id selects the dimension within it. The operation type supplies the
 * operation name, and the ip is copied unchanged into every row. Only the ids are primitives;
 * optType and ip may be null.
 */
package kd.epm.epbs.business.model.member.memberlog.bean;

import kd.epm.epbs.business.model.member.memberlog.enums.MemberLogOpTypeEnum;

public class MemberLogOpBean {

    private long modelId;
    private long dimensionId;
    private MemberLogOpTypeEnum optType;
    private String ip;

    public MemberLogOpBean(long modelId, long dimensionId, MemberLogOpTypeEnum optType, String ip) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.optType = optType;
        this.ip = ip;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public MemberLogOpTypeEnum getOptType() {
        return optType;
    }

    public void setOptType(MemberLogOpTypeEnum optType) {
        this.optType = optType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
