/*
 * Serializable snapshot of a distribution scheme header plus its target rows. The loading
 * constructor copies header fields from a DynamicObject and turns each row of its entryentity
 * collection into a McSchemeTarBean. McSchemeRecordBean later pairs this header's id and batchId
 * with one such target. A null source leaves every field at its default: zero IDs, null strings
 * and an empty target list.
 */
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 下发方案
 */
public class McSchemeBean implements Serializable {
    private static final long serialVersionUID = -5164405585498498795L;
    private long id;
    private String number;
    private String name;
    private long modelId;
    private long bizModelId;
    private String appType;
    private long batchId;

    /**
     * Starts as an empty list, so iterating targets does not hit null unless setTarEntryBeanList
     * is given null. The setter stores the list reference it receives, so later changes to that
     * list show up here.
     */
    private List<McSchemeTarBean> tarEntryBeanList = new ArrayList<>(10);

    public McSchemeBean() {
    }

    public McSchemeBean(DynamicObject loadDynamicObject) {
        if (loadDynamicObject != null) {
            this.id = loadDynamicObject.getLong("id");
            this.number = loadDynamicObject.getString("number");
            this.name = loadDynamicObject.getString("name");
            this.modelId = loadDynamicObject.getLong("model_id");
            this.bizModelId = loadDynamicObject.getLong("bizmodel");
            this.appType = loadDynamicObject.getString("apptype");
            this.batchId = loadDynamicObject.getLong("batchId");
            DynamicObjectCollection dynamicObjectCollection = loadDynamicObject.getDynamicObjectCollection("entryentity");
            // A missing entry collection leaves tarEntryBeanList empty instead of failing. Rows
            // are added in the collection's iteration order.
            if (dynamicObjectCollection != null) {
                //目标分录
                for (DynamicObject object : dynamicObjectCollection) {
                    this.tarEntryBeanList.add(new McSchemeTarBean(object));
                }
            }
        }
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public List<McSchemeTarBean> getTarEntryBeanList() {
        return tarEntryBeanList;
    }

    public void setTarEntryBeanList(List<McSchemeTarBean> tarEntryBeanList) {
        this.tarEntryBeanList = tarEntryBeanList;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

}
