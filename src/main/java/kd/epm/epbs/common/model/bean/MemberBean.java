package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;

/**
 * A member of a dimension as it stands in one view: one row of the dimension type's member tree
 * entity. A share member stands for another member of the dimension (refMemberId) at a further
 * place in the tree.
 */
public class MemberBean extends BaseBean implements IMemberBean {

    private static final long serialVersionUID = 1L;

    private final MemberBean parent;

    private final List<MemberBean> children = new ArrayList<>(0);

    private final Long viewId;

    private final long viewGpId;

    private final Long refMemberId;

    private long modelId;

    private long dimensionId;

    private String longNumber;

    private int level;

    private int dseq;

    private boolean leaf = true;

    private boolean enable = true;

    private String storageType;

    private String aggoprt;

    private String dataType;

    private long enumId;

    private String sourceType;

    private BaseMemberBean baseMemberBean;

    private MemberBean defCurrencyBean;

    /**
     * A member with a parent is added to the parent's children, so members are to be created
     * parents first and, under one parent, in their order.
     */
    public MemberBean(long id, String number, MemberBean parent, Long viewId, long viewGpId, Long refMemberId) {
        super(id, number);
        this.parent = parent;
        this.viewId = viewId;
        this.viewGpId = viewGpId;
        this.refMemberId = refMemberId;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public MemberBean getParent() {
        return parent;
    }

    /**
     * The id of the parent member; 0 for a root.
     */
    public long getParentId() {
        return parent == null ? 0L : parent.getId();
    }

    public List<MemberBean> getChildren() {
        return children;
    }

    /**
     * All members under this one, parents before their children.
     */
    public List<MemberBean> getAllChildren() {
        return getMembers(RangeEnum.ALL_EXCLUDE);
    }

    /**
     * The leaves under this member; for a leaf, the member itself.
     */
    public List<MemberBean> getAllChildrenOnlyLeaf() {
        return getMembers(RangeEnum.ALL_DETAIL);
    }

    /**
     * The members of the range around this member.
     */
    public List<MemberBean> getMembers(RangeEnum range) {
        List<MemberBean> members = new ArrayList<>(16);
        range.getIter().get(this, members::add);
        return members;
    }

    @Override
    public Long getViewId() {
        return viewId;
    }

    public long getViewGpId() {
        return viewGpId;
    }

    /**
     * The id of the member a share member stands for; 0 for a member that is not a share.
     */
    public Long getRefMemberId() {
        return refMemberId;
    }

    @Override
    public boolean isShare() {
        return refMemberId != null && refMemberId != 0L;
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

    @Override
    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    @Override
    public Integer getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * How the member's data is kept, a value of MemberStorageTypeEnum.
     */
    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    /**
     * How the member adds up into its parent, a value of AggoprtEnum.
     */
    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    /**
     * The kind of data the member holds, a code of MemberDataTypeEnum.
     */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * The enum item of a member whose data type is an enum; 0 otherwise.
     */
    public long getEnumId() {
        return enumId;
    }

    public void setEnumId(long enumId) {
        this.enumId = enumId;
    }

    /**
     * How the member came in, a value of MemberSourceTypeEnum.
     */
    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * A member that came with the model (preset) rather than being added by a user.
     */
    public boolean isPreset() {
        return String.valueOf(MemberSourceTypeEnum.PRESET.getValue()).equals(sourceType);
    }

    /**
     * The data of the member shared by all its places.
     */
    public BaseMemberBean getBaseMemberBean() {
        return baseMemberBean;
    }

    public void setBaseMemberBean(BaseMemberBean baseMemberBean) {
        this.baseMemberBean = baseMemberBean;
    }

    /**
     * The currency member an entity member keeps its data in by default, or null when it has none.
     */
    public MemberBean getDefCurrencyBean() {
        return defCurrencyBean;
    }

    public void setDefCurrencyBean(MemberBean defCurrencyBean) {
        this.defCurrencyBean = defCurrencyBean;
    }
}
