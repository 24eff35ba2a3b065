/*
 * A mutable bean for a preset parameter definition: setters fill it, and genDynamicObject maps it
 * onto a new epbs_preset_param entity object. Most fields are copied straight across, while form
 * type, the system and isolation flags and the data type are written as text codes. Each node id
 * becomes a row of the nodeids entry. id and modelId are carried by the bean but are not written
 * by genDynamicObject.
 */
package kd.epm.epbs.business.paramsetting.model;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;

/**
 * A preset parameter (epbs_preset_param) as it is saved: its definition, and its value for one
 * model (model 0 for the value shared by all models).
 */
public class ParamSettingModel {

    private static final String ENTITY = "epbs_preset_param";

    private long id;

    private String number;

    private ILocaleString name;

    private ILocaleString desc;

    private String params;

    private int formType;

    private String form;

    /**
     * Defaults to STRING, so a model whose type is never set is saved as type code 0.
     */
    private PsDataTypeEnum type = PsDataTypeEnum.STRING;

    private boolean show;

    private boolean sys;

    private boolean isolate;

    /**
     * Never null, either from this initial value or through setNodes, so genDynamicObject can loop
     * over it without a null check.
     */
    private Collection<Long> nodes = Collections.emptyList();

    private long modelId;

    /**
     * A new parameter definition built from this model; its value is the definition's default
     * value.
     */
    public DynamicObject genDynamicObject() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("number", number);
        dy.set("name", name);
        dy.set("desc", desc);
        dy.set("form", form);
        // This model's stored value text becomes the definition's default params.
        dy.set("defaultparams", params);
        // Saved as text; for example, formType 0 is stored as "0".
        dy.set("formtype", formType + "");
        // These two flags are saved as "1" or "0", while isshow below is set as a boolean.
        dy.set("issys", sys ? "1" : "0");
        dy.set("isolate", isolate ? "1" : "0");
        // The enum's index is saved as text; for example, JSON is stored as "3".
        dy.set("type", type.getIndex() + "");
        dy.set("isshow", show);
        DynamicObjectCollection nodeids = dy.getDynamicObjectCollection("nodeids");
        // One entry row per node id, each pointing its base-data field at that id; duplicate ids
        // give duplicate rows, and an empty collection gives none.
        for (Long nodeId : nodes) {
            DynamicObject node = nodeids.addNew();
            node.set("fbasedataid_id", nodeId);
        }
        return dy;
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

    public ILocaleString getDesc() {
        return desc;
    }

    public void setDesc(ILocaleString desc) {
        this.desc = desc;
    }

    /**
     * The value as stored text.
     */
    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public int getFormType() {
        return formType;
    }

    public void setFormType(int formType) {
        this.formType = formType;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public PsDataTypeEnum getType() {
        return type;
    }

    public void setType(PsDataTypeEnum type) {
        this.type = type;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isSys() {
        return sys;
    }

    public void setSys(boolean sys) {
        this.sys = sys;
    }

    public boolean isIsolate() {
        return isolate;
    }

    public void setIsolate(boolean isolate) {
        this.isolate = isolate;
    }

    /**
     * Ids of the nodes the parameter belongs to.
     */
    public Collection<Long> getNodes() {
        return nodes;
    }

    public void setNodes(Collection<Long> nodes) {
        // Null is replaced by an empty list; any other collection is kept as given, not copied.
        this.nodes = nodes == null ? Collections.emptyList() : nodes;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }
}
