/*
 * Declares the read/write contract for a member value object, extending IMemberBean with id,
 * number, localized names, hierarchy links, ordering, aggregation and storage settings, and
 * per-property values. The parent is reached through getParent and the children through
 * getChildren and getAllChildren, so an implementation can be walked as a tree in both directions.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.model.bean.IMemberBean;

public interface IMemberVO extends IMemberBean {
    void setId(Long id);
    Long getId();

    void setNumber(String number);
    String getNumber();

    /**
     * There are two overloads: one keeps a ready localized value, the other takes plain text that
     * the implementation wraps for a language.
     */
    void setName(ILocaleString name);
    void setName(String name);
    ILocaleString getName();
    String getLocaleName();
    void setShortName(String shortName);
    ILocaleString getShortName();
    String getLocaleShortName();

    Long getViewId();
    void setViewId(Long viewId);

    void setLongNumber(String longNumber);
    String getLongNumber();

    void setAggoprt(String aggoprt);
    String getAggoprt();

    void setParentId(Long parentId);
    Long getParentId();

    void setParentNumber(String parentNumber);
    String getParentNumber();

    void setRefMemberId(Long refMemberId);
    Long getRefMemberId();

    void setEnable(boolean enable);
    boolean isEnable();
    void setLevel(Integer level);
    Integer getLevel();
    void setIsLeaf(boolean isLeaf);
    boolean isLeaf();
    void setSeq(int seq);
    int getSeq();

    void setDescription(String description);
    String getDescription();

    /**
     * Property values are keyed by property number, and addPropValue adds one entry to this map.
     */
    Map<String, String> getPropValues();
    void setPropValues(Map<String, String> propValues);
    void addPropValue(String prop, String propValue);

    /**
     * The parent is typed as IMemberBean rather than IMemberVO, so a parent need not expose
     * children or import state.
     */
    IMemberBean getParent();
    void setParent(IMemberBean parent);

    /**
     * Only the setter is declared here; reading the storage type goes through the implementing
     * class.
     */
    void setStorageType(String storageType);

    String getParentLongNumber();

    /**
     * 获取子成员
     * @return
     */
    List<IMemberVO> getChildren();

    void addChildren(IMemberVO member);

    /**
     * 获取所有后代成员
     * @return
     */
    List<IMemberVO> getAllChildren();

    /**
     * MemberExcelVO.isUpdate checks this flag on the parent to decide whether a row counts as an
     * update.
     */
    boolean isShare();
}
