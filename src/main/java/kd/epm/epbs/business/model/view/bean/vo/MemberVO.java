/*
 * Keeps a member's identity, localized names, hierarchy links, aggregation and storage settings,
 * share flag and property values in memory. setParent stores the parent and also copies its number
 * and id. Children live in a list that is created on first add and flattened on demand by
 * getAllChildren. getParentLongNumber assumes the long number ends with "!" plus the member's own
 * number. Names given as plain text are wrapped in a LocaleString for the current language.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.model.bean.IMemberBean;

public class MemberVO implements IMemberVO {

    /**
     * 成员ID
     */
    private Long id = null;


    public void setId(Long id) {
        this.id = id;
    }


    public Long getId() {
        return id;
    }

    private String number = null;

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    private ILocaleString name = null;

    @Override
    public void setName(ILocaleString name) {
        this.name = name;
    }

    @Override
    public void setName(String name) {
        this.name = new LocaleString(Lang.get().toString(), name);
    }

    public ILocaleString getName() {
        return name;
    }

    @Override
    public String getLocaleName() {
        return this.name != null ? this.name.getLocaleValue() : null;
    }


    private ILocaleString shortName = null;

    @Override
    public void setShortName(String simpleName) {
        this.shortName = new LocaleString(Lang.get().toString(), simpleName);
    }

    @Override
    public ILocaleString getShortName() {
        return shortName;
    }

    @Override
    public String getLocaleShortName() {
        return this.shortName != null ? this.shortName.getLocaleValue() : null;
    }

    private String longNumber = null;
    private Long viewId;

    @Override
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    @Override
    public String getLongNumber() {
        return longNumber;
    }

    @Override
    public Long getViewId() {
        return this.viewId;
    }

    @Override
    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    /**
     * add 相加
     * sub 相减
     * skip 忽略
     */
    private String aggoprt = null;

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    private Long refMemberId = null;
    private String parentNumber;

    public void setRefMemberId(Long refMemberId) {
        this.refMemberId = refMemberId;
    }

    public Long getRefMemberId() {
        return refMemberId;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    private Long parentId = null;

    @Override
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public Long getParentId() {
        return parentId;
    }


    /**
     * Previous parent id and level live in their own fields, so setting parentId or level does not
     * overwrite them. They default to null and 0.
     */
    private Long oldParentId = null;

    public void setOldParentId(Long oldParentId) {
        this.oldParentId = oldParentId;
    }

    public Long getOldParentId() {
        return oldParentId;
    }

    private int oldLevel = 0;
    public void setOldLevel(int oldLevel) {
        this.oldLevel = oldLevel;
    }
    public int getOldLevel() {
        return this.oldLevel;
    }

    /**
     * 是否启用
     */
    private boolean enable = true;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * 层级
     */
    private Integer level = 0;

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getLevel() {
        return level;
    }

    /**
     * 是否叶子
     */
    private boolean isLeaf = true;

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    /**
     * 描述
     */
    private String description = null;

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 排序
     */
    private int seq = 0;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * Stays null until setPropValues or the first addPropValue call.
     */
    private Map<String, String> propValues = null;
    private IMemberBean parent;
    private String storageType;
    /**
     * 子成员
     */
    private List<IMemberVO> children;

    @Override
    public void setPropValues(Map<String, String> propValues) {
        this.propValues = propValues;
    }

    @Override
    public Map<String, String> getPropValues() {
        return propValues;
    }

    @Override
    public void addPropValue(String propNumber, String propValue) {
        // A null or empty property number is ignored. The map is created on first use, and a
        // repeated number overwrites the earlier value.
        if (StringUtils.isEmpty(propNumber)) {
            return;
        }
        if (this.propValues == null) {
            this.propValues = Maps.newHashMap();
        }
        this.propValues.put(propNumber, propValue);
    }


    @Override
    public IMemberBean getParent() {
        return this.parent;
    }

    @Override
    public void setParent(IMemberBean memberBean) {
        // memberBean must not be null, because its number and id are read at once. setParentId and
        // setParentNumber alone leave this parent field unchanged.
        this.parent = memberBean;
        setParentNumber(memberBean.getNumber());
        setParentId(memberBean.getId());
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    @Override
    public String getParentLongNumber() {
        // Returns null when there is no parent number. Otherwise it cuts "!" plus the member's own
        // number off the end by length alone. For example, longNumber "A!B!C" with number "C"
        // gives "A!B" (5 minus 2 characters). Both longNumber and number must be set.
        if (StringUtils.isEmpty(this.parentNumber)) {
            return null;
        }

        return this.longNumber.substring(0, this.longNumber.length() - ("!" + this.number).length());
    }

    @Override
    public List<IMemberVO> getChildren() {
        return this.children;
    }

    @Override
    public void addChildren(IMemberVO memberVO) {
        // The children list is created lazily as a linked list, so getChildren returns null for a
        // member that never had a child added.
        if (this.children == null) {
            this.children = Lists.newLinkedList();
        }
        this.children.add(memberVO);
    }

    @Override
    public List<IMemberVO> getAllChildren() {

        // A member with no children gets a fresh empty list that callers may modify.
        if (this.children == null) {
            return new ArrayList<>(10);
        }

        // Direct children come first, then each child's descendants in child order. For example,
        // children B and C, where B has child D, give B, C, D. Recursion depth equals tree depth.
        List<IMemberVO> result = new ArrayList<>(this.children);
        for (IMemberVO child : getChildren()) {
            result.addAll(child.getAllChildren());
        }

        return result;
    }



    private boolean isShare;

    public void setShare(boolean share) {
        isShare = share;
    }

    public boolean isShare() {
        return isShare;
    }

    @Override
    public String toString() {
        // Uses the long number as the text form, so this returns null until setLongNumber is
        // called.
        return this.longNumber;
    }

    private String dataType;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
