/*
 * Describes a grouped aggregate query: comma-separated group fields, a comma-separated param list
 * of aggregated fields, the aggregate action name, an optional param-to-alias map, and a
 * param-to-text map used when naming result columns. The list getters split the comma-separated
 * text on each call.
 */
package kd.epm.epbs.business.mservice;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.StringUtils;

public class EPDMGroup implements Serializable {


    private String fields;
    private String param;
    private String action;
    /**
     * Null unless given; aliases are then generated for every param.
     */
    private Map<String, String> alias = null;
    /**
     * Starts empty rather than null, so lookups work without setup.
     */
    private Map<String, String> fieldContentMap = new HashMap<>(16);

    public EPDMGroup() {

    }

    public EPDMGroup(String fields, String action) {
        this.fields = fields;
        this.action = action;
    }

    public EPDMGroup(String fields, String param, String action) {
        this.fields = fields;
        this.param = param;
        this.action = action;
    }

    public EPDMGroup(String fields, String param, String action, Map<String, String> alias) {
        this.fields = fields;
        this.param = param;
        this.action = action;
        this.alias = alias;
    }

    /**
     * Only group fields count; param and action are ignored.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(fields);
    }


    public String getFields() {
        return this.fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getParam() {
        return this.param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Map<String, String> getFieldContentMap() {
        return this.fieldContentMap;
    }

    public void setFieldContentMap(Map<String, String> fieldContentMap) {
        this.fieldContentMap = fieldContentMap;
    }

    public List<String> getFieldList() {
        // Splitting does not trim; empty or null text gives an immutable empty list, otherwise a
        // new mutable list.
        return StringUtils.isNotEmpty(fields) ? Lists.newArrayList(fields.split(",")) : Collections.emptyList();
    }

    public List<String> getParamList() {
        return StringUtils.isNotEmpty(param) ? Lists.newArrayList(param.split(",")) : Collections.emptyList();
    }

    public Map<String, String> getAlias() {
        return alias;
    }

    public void setAlias(Map<String, String> alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "EPDMGroup{" +
                "fields='" + fields + '\'' +
                ", param='" + param + '\'' +
                ", action='" + action + '\'' +
                ", fieldContentMap=" + fieldContentMap +
                '}';
    }
}
