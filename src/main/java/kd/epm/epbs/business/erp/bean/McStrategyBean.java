/*
 * Holds a strategy's number, id, name and per-model settings. setBaseInfo fills it from a data row
 * and toJSONObject writes the flags and config out again. isModify and isAddSub are integer flags
 * that are read bitwise: bit 1 is tested by isModify() and isAddSub(), and bit 2 by the …2Disable
 * methods.
 */
package kd.epm.epbs.business.erp.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.util.IDUtils;

public class McStrategyBean extends BaseBean {

    //0默认 1开启 2禁用
    private int isModify;
    private Long modelId;

    public boolean isModify() {
        // Tests bit 1 only. For example, a value of 3 makes both isModify() and isModify2Disable()
        // true, while a value of 2 makes isModify() false.
        return (isModify & 1) == 1;
    }

    //0默认 1开启 2禁用
    protected void setIsModify(int ismodify) {
        this.isModify = ismodify;
    }

    public boolean isAddSub() {
        return (isAddSub & 1) == 1;
    }

    //0默认 1开启 2禁用
    public void setIsAddSub(int isaddsub) {
        this.isAddSub = isaddsub;
    }

    //0默认 1开启 2禁用
    private int isAddSub;

    protected McStrategyBean(String number) {
        this.setNumber(number);
    }

    public McStrategyBean() {

    }

    private Long modifier;
    private Date modifytime;
    private String config;

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifytime() {
        return modifytime;
    }

    protected void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public boolean isModify2Disable() {
        return (isModify & 2) == 2;
    }

    public boolean isAddSub2Disable() {
        return (isAddSub & 2) == 2;
    }

    protected void setConfig(String config) {
        this.config = config;
    }

    public String getConfig() {
        return config;
    }

    public Long getModelId() {
        return modelId;
    }

    protected void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * A row with model_id > 0 is treated as a model-level row. It sets the flags, modifier, modify
     * time, config and model id, but leaves id, number and name untouched. Any other row supplies
     * id, number and name, and it sets the flags and config only while no model id is set. So if a
     * model row is applied first and the base row second, the model's flags are kept.
     */
    public void setBaseInfo(DynamicObject dy) {
        if (dy.getLong("model_id") > 0) {
            setIsModify(dy.getInt("ismodify"));
            setIsAddSub(dy.getInt("isaddsub"));
            setModifier(dy.getLong("modifier_id"));
            setModifytime(dy.getDate("modifytime"));
            setConfig(dy.getString("config"));
            setModelId(dy.getLong("model_id"));

        } else {
            setId(dy.getLong("id"));
            setNumber(dy.getString("number"));
            setName(new LocaleString(dy.getString("name")));
            if (IDUtils.isNull(getModelId())) {
                setIsModify(dy.getInt("ismodify"));
                setIsAddSub(dy.getInt("isaddsub"));
                setConfig(dy.getString("config"));
            }
        }
    }


    /**
     * Writes the raw integer flags rather than the boolean views, so both bits survive the round
     * trip. id, name, modifier and modelId are left out.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("number", getNumber());
        json.put("ismodify", isModify);
        json.put("isaddsub", isAddSub);
        json.put("config", config);
        return json;

    }

}
