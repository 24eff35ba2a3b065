/*
 * Carries one enum value row through import: its id, number and localized name, its position in
 * the tree, and bookkeeping such as the source row index, an error message and flags for update
 * and database existence. It is a plain mutable holder with no validation. A new row starts
 * enabled, as a leaf at level 0, not a root, not an update and not found in the database.
 */
package kd.epm.epbs.business.model.enumman.enumimport.bean;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class EnumVO {

    private Long id = null;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    private String number = null;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    private ILocaleString name = null;

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public void setName(String name) {
        // Wraps the plain string as a LocaleString under the current language from Lang.get(), so
        // the name is stored for that one language only.
        this.name = new LocaleString(Lang.get().toString(), name);
    }

    public ILocaleString getName() {
        return name;
    }

    public String getLocaleName() {
        // Returns null when no name was set; otherwise returns the name's value for the current
        // locale.
        return name != null ? name.getLocaleValue() : null;
    }

    /**
     * Public, so other code can write it directly without going through the setter.
     */
    public Long enumItemId = null;

    public Long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(final Long enumItemId) {
        this.enumItemId = enumItemId;
    }

    /**
     * parent成员编码
     */
    private String parentNumber;

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(final String parentNumber) {
        this.parentNumber = parentNumber;
    }

    /**
     * 父级的id
     */ 
    private Long parentId = null;

    public void setParentId(final Long parentId) {
        this.parentId = parentId;
    }

    public Long getParentId() {
        return parentId;
    }

    private Long oldParentId = null;

    public void setOldParentId(Long oldParentId) {
        this.oldParentId = oldParentId;
    }

    public Long getOldParentId() {
        return oldParentId;
    }

    private boolean enable = true;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Starts at 0 rather than null, although setLevel still accepts null.
     */
    private Integer level = 0;

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getLevel() {
        return this.level;
    }

    /**
     * Rows count as leaves until setIsLeaf(false) is called.
     */
    private boolean isLeaf = true;

    /**
     * An int defaulting to 0, so an unset row index looks the same as a row at index 0.
     */
    private int rowIndex;

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public boolean isLeaf() {
        return this.isLeaf;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    private String errMsg = null;

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    // 是否:更新
    private boolean update = false;

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    // 数据类型
    private Integer datatype;

    public Integer getDatatype() {
        return datatype;
    }

    public void setDatatype(Integer datatype) {
        this.datatype = datatype;
    }

    // 模型
    private Long model;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    private Long dseq;

    public Long getDseq() {
        return dseq;
    }

    public void setDseq(Long dseq) {
        this.dseq = dseq;
    }

    private String longnumber;

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    /**
     * Stays null until set; getChildList returns the list itself, not a copy.
     */
    List<EnumVO> childList;

    public List<EnumVO> getChildList() {
        return childList;
    }

    public void setChildList(List<EnumVO> childList) {
        this.childList = childList;
    }

    // 数据库是否存在此枚举值
    private boolean dbExistFlag = false;

    public boolean isDbExistFlag() {
        return dbExistFlag;
    }

    public void setDbExistFlag(final boolean dbExistFlag) {
        this.dbExistFlag = dbExistFlag;
    }

    private boolean root = false;

    public boolean isRoot() {
        return root;
    }

    public void setRoot(final boolean root) {
        this.root = root;
    }
}
