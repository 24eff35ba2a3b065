/*
 * Carries the result of a data-model query: the result data set, the session key shared by
 * identical queries, and free-form custom parameters. These sit on top of the code, message, pager
 * and where that EPDMDataResponse holds.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询数据模型返回
 */
public class BizDataModelResponse extends EPDMDataResponse<BizResultDataSet> {

    /**
     * 查询会话标识：相同查询有相同标识
     */
    private String session;

    /**
     * 自定义参数
     */
    protected Map<String, Object> customParam;

    public BizDataModelResponse(int code, String message) {
        super(code, message);
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public List<String> selectList() {
        // Returns the column names of the result's row meta, or a new empty list when there is no
        // data or no row meta. The non-empty case is a fixed-size Arrays.asList view, so callers
        // cannot add to it.
        List<String> rs = new ArrayList<>(8);
        if (null == this.getData() || null == this.getData().getRowMeta()) {
            return rs;
        }

        return Arrays.asList(this.getData().getRowMeta().getFieldNames());
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public BizDataModelResponse deepClone() {
        // Copies a non-empty custom map into a new map, while an empty one becomes null in the
        // copy. Clones the pager, which must be non-null, shares the where value, and deep-clones
        // the data.
        BizDataModelResponse clone = new BizDataModelResponse(this.getCode(), this.getMessage());
        clone.setSession(this.getSession());
        if (null != this.getCustomParam() && !this.getCustomParam().isEmpty()) {
            clone.setCustomParam(new HashMap<>(4));
            clone.getCustomParam().putAll(this.getCustomParam());
        }

        clone.setPager(this.getPager().clone());
        clone.setWhere(this.getWhere());
        if (null != this.getData()) {
            clone.setData(this.getData().deepClone());
        } else {
            clone.setData(null);
        }

        return clone;
    }

}
