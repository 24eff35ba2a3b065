/*
 * Selection value returned from the business-model F7. It extends F7SelectVO with the ids of the
 * model, domain and business model a node belongs to, plus an entry id and a link to its parent.
 * getDataType derives the node level from which of those ids are non-zero.
 */
package kd.epm.epbs.business.model.bizmodel.f7;

import kd.epm.epbs.business.treelist.F7SelectVO;

/**
 * 用于f7返回选择值的类
 */
public class BizModelF7SelectVO extends F7SelectVO {

    private long modelId;
    private long domainId;
    private long bizModelId;
    private String entryId;
    /**
     * Link to the selection one level up; it stays null unless setParent is called.
     */
    private BizModelF7SelectVO parent;

    public BizModelF7SelectVO() {
    }

    public BizModelF7SelectVO(long dataId, String number, String name) {
        super(dataId, number, name);
    }

    public BizModelF7SelectVO(long dataId, String number, String name,
                              long modelId, long domainId, long bizModelId) {
        super(dataId, number, name);
        this.modelId = modelId;
        this.domainId = domainId;
        this.bizModelId = bizModelId;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public BizModelF7SelectVO getParent() {
        return parent;
    }

    public void setParent(BizModelF7SelectVO parent) {
        this.parent = parent;
    }

    /**
     * Checks from the deepest level upward, so the most specific non-zero id wins. With bizModelId
     * 7, domainId 5 and modelId 3 it returns "3"; with only modelId 3 it returns "1". When all
     * three are zero, which is the case after the constructors that take no model ids, it returns
     * "0". The codes match the TreeNode types "1" to "3" set by ModelBizModelTreeBuilder.
     */
    public String getDataType() {
        if (this.bizModelId != 0) {
            return "3";
        }
        if (this.domainId != 0) {
            return "2";
        }
        if (this.modelId != 0) {
            return "1";
        }
        return "0";
    }
}
