/*
 * Typed view over the parameter map of an open-API request, used when a notice status is handled.
 * Each setter stores its value under a fixed camel-case key with addParam, and each getter reads
 * that same key back from getCustomMap. Id values are converted with IDUtils.toLong instead of
 * being cast, and the collection of detail ids is held as a JSON string.
 */
package kd.epm.epbs.business.erp.bean;

import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * 这是一个绑定对象，叫做openapirequest，开放式请求。因为他的内部本质是一个map，获取什么值，比如说properties就会去获取properties.get的值,
 * properties就是key，key一定要统一，必须是驼峰式编写。
 * 主要用途是获得通知状态处理时，前台传递过来的参数。
 * detailId是一个或者多个。
 */
public class McStatusDealBean extends OpenApiRequest {

    public McStatusDealBean() {

    }

    /**
     * Wraps a map of request parameters that already exists, so the getters read whatever keys
     * that map contains.
     */
    public McStatusDealBean(Map<String, Object> customMap) {
        super(customMap);
    }

    public void setBatchId(Long batchId){
        addParam("batchId", batchId);
    }

    public Long getBatchId() {
        return IDUtils.toLong(super.getCustomMap().get("batchId"));
    }

    public void setTarModelId(Long tarModelId) {
        addParam("tarModelId", tarModelId);
    }

    public Long getTarModelId() {
        return IDUtils.toLong(super.getCustomMap().get("tarModelId"));
    }
    public void setTarBizModelId(Long tarBizModelId) {
        addParam("tarBizModelId", tarBizModelId);
    }
    public Long getTarBizModelId() {
        return IDUtils.toLong(super.getCustomMap().get("tarBizModelId"));
    }

    public void setDetailIds(Collection<Long> detailIds) {
        // The ids are stored as one JSON array string, and getDetailIds parses that string back
        // into a list.
        addParam("detailIds", JSONUtils.toJson(detailIds));
    }

    /**
     * Returns an empty list when the key is absent. Otherwise it expects a JSON string, for
     * example "[101,102]" gives [101, 102]. A value of any other type fails the String cast.
     */
    public List<Long> getDetailIds() {
        if (super.getCustomMap().get("detailIds") == null) {
            return Collections.emptyList();
        }
        // Builds the parametric type ArrayList<Long> so that Jackson produces Long elements. A raw
        // List would give Integer for small numbers.
        JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, Long.class);
        return (List<Long>) JSONUtils.parse((String) super.getCustomMap().get("detailIds"), javaType);
    }

    public void setOpStatus(String opStatus) {
        addParam("opStatus", opStatus);
    }
    public String getOpStatus() {
        return (String) super.getCustomMap().get("opStatus");
    }

    public boolean isAllReceive() {
        return D.x(super.getCustomMap().get("allReceive"));
    }

    public void setAllReceive(boolean allReceive) {
        addParam("allReceive", allReceive);
    }

    @Override
    public Map<String, Object> getCustomMap() {
        return super.getCustomMap();
    }
}
