/*
 * Carries one imported worksheet: its import header entity, a column-index-to-header-name map, raw
 * rows keyed by column index, and a validation result. getFieldDataList turns the raw rows into
 * maps keyed by header name and caches them. Rows and headMap should therefore be set before the
 * first call, because later changes are not seen until setFieldDataList replaces or clears the
 * cache.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

public class WorkBookData {
    private ImportEntity importHead;
    private Map<Integer, String> headMap;
    private List<Map<Integer, String>> rows;
    private List<Map<String, Object>> fieldDataList;
    private ValidResult<String> validResult;


    /**
     * A null argument becomes an empty list. The no-argument constructor leaves rows null.
     */
    public WorkBookData(List<Map<Integer, String>> rows) {
        if (rows == null) {
            rows = new ArrayList<>(10);
        }
        this.rows = rows;
    }

    public WorkBookData() {

    }


    public ImportEntity getImportHead() {
        return importHead;
    }

    public void setImportHead(ImportEntity importHead) {
        this.importHead = importHead;
    }

    /**
     * 获取 rows
     *
     * @return rows
     */
    @Deprecated
    public List<Map<Integer, String>> getRows() {
        return rows;
    }

    /**
     * 设置 rows
     *
     * @param rows
     */
    public void setRows(List<Map<Integer, String>> rows) {
        this.rows = rows;
    }

    public ValidResult<String> getValidResult() {
        return validResult;
    }

    public void setValidResult(ValidResult<String> validResult) {
        this.validResult = validResult;
    }

    public Map<Integer, String> getHeadMap() {
        return headMap;
    }

    /**
     * Inverts headMap. If two columns share a header name, the later one in iteration order wins,
     * so only one index survives. headMap must be non-null here.
     */
    public Map<String, Integer> getHeadIndexMap() {
        Map<String, Integer> _headMap = new HashMap<>(this.headMap.size());
        for (Map.Entry<Integer, String> entry : headMap.entrySet()) {
            _headMap.put(entry.getValue(), entry.getKey());
        }

        return _headMap;
    }

    public void setHeadMap(Map<Integer, String> headMap) {
        this.headMap = headMap;
    }

    public List<Map<String, Object>> getFieldDataList() {
        if (this.fieldDataList != null) {
            return this.fieldDataList;
        }
        // This path caches nothing and returns an immutable empty list, so a later call after both
        // fields are set will still build the list.
        if (rows == null || headMap == null) {
            return Collections.emptyList();
        }

        Map<String, Integer> headIndexMap = getHeadIndexMap();

        this.fieldDataList = new ArrayList<>(rows.size());
        for (Map<Integer, String> row : rows) {
            // Every row map gets every header name as a key, and a missing cell maps to null. For
            // example, headMap {0:"number", 1:"name"} with row {0:"A"} gives {number:"A",
            // name:null}.
            Map<String, Object> fieldData = new HashMap<>(16);
            for (Map.Entry<String, Integer> entry : headIndexMap.entrySet()) {
                fieldData.put(entry.getKey(), row.get(entry.getValue()));
            }
            fieldDataList.add(fieldData);
        }
        return this.fieldDataList;
    }

    public void setFieldDataList(List<Map<String, Object>> fieldDataList) {
        this.fieldDataList = fieldDataList;
    }
}
