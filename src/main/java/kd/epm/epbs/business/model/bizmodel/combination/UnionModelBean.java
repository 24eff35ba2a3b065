/*
 * A serializable header for a combined model, made of its id, catalog id, number, name, the
 * business model id and an extension flag. UnionBizModelFormUtil passes it to the edit form in
 * serialized form and reads or changes it on the way.
 */
package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

public class UnionModelBean implements Serializable {
    private static final long serialVersionUID = -6497727504629178764L;

    private long id;

    /**
     * The constructor does not set this, so it stays 0 until setBizModelId is called, and
     * openUnionBizModelForm rejects 0 when editing.
     */
    private long bizModelId;

    private long dmCatalogId;

    private String number;

    private ILocaleString name;

    /**
     * This starts true, and getUnionBizModelFieldList sets it false when it drops the lone measure
     * field.
     */
    private boolean isExtModel = true;

    public UnionModelBean(long id, long dmCatalogId, String number, ILocaleString name) {
        this.id = id;
        this.dmCatalogId = dmCatalogId;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public long getDmCatalogId() {
        return dmCatalogId;
    }

    public void setDmCatalogId(long dmCatalogId) {
        this.dmCatalogId = dmCatalogId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public boolean isExtModel() {
        return isExtModel;
    }

    public void setExtModel(boolean extModel) {
        isExtModel = extModel;
    }
}
