/*
 * Carries everything a create, update or delete on one business model needs: model ids, query
 * filters, the rows to write, and flags for currency handling, data-status monitoring, rule use
 * and incremental writes. The id constructors look the business model up in the model cache and
 * take its data model id from it. The add and set methods build or rebuild rows in the shared rows
 * list. getRowMeta then reads the layout from the first row, so callers expect every row to share
 * one RowMeta.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * 业务模型CUD的参数
 */
public class BizDataModelCUDRequest implements Serializable {

    private static final long serialVersionUID = 4085714416344814998L;

    protected Long modelId;
    protected Long bizModelId;
    /**
     * Filled in by the id constructors only when the business model resolves; otherwise it stays
     * null until setDataModelId is called.
     */
    protected Long dataModelId;
    protected List<QFilter> filters;
    protected List<Row> rows;
    protected Map<String, Object> customParam;
    protected TraceInfoParam traceInfo;
    protected boolean monitorDataStatus = true;
    protected boolean handleCurrency = true; // 是否处理币种汇率
    protected String userId;

    /**
     * Stays null after the no-arg constructor, for a non-positive id, or when the cache has no
     * such model. setModelId and setBizModelId change only the id fields and never re-resolve it.
     */
    protected BizModelBean bizModel = null;
    protected boolean isRule = false; // 是否为业务合并规则使用

    protected String pkName;
    protected boolean increment = false;
    /**
     * When true and bizModel is known, add(Map) shapes each row by the business model rather than
     * by the map's own keys.
     */
    protected boolean unifiedRowMeta = true;

    /**
     * Leaves both ids null, so bizModel is never resolved and getCube will throw until that
     * changes.
     */
    public BizDataModelCUDRequest() {
        this.userId = String.valueOf(UserUtils.getUserId());
        this.rows = new ArrayList<>(8);
    }

    public BizDataModelCUDRequest(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.userId = String.valueOf(UserUtils.getUserId());
        this.rows = new ArrayList<>(8);

        // Both ids are unboxed here, so a null id throws NullPointerException, and zero or a
        // negative id skips the lookup.
        if (modelId > 0L && bizModelId > 0L) {
            this.bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            if (null != this.bizModel) {
                this.dataModelId = this.bizModel.getDataModelId();
            }
        }
    }

    /**
     * Same resolution as the two-id constructor. The filter list is kept as given.
     */
    public BizDataModelCUDRequest(Long modelId, Long bizModelId, List<QFilter> filters) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.filters = filters;
        this.userId = String.valueOf(UserUtils.getUserId());
        this.rows = new ArrayList<>(8);

        if (modelId > 0L && bizModelId > 0L) {
            this.bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            if (null != this.bizModel) {
                this.dataModelId = this.bizModel.getDataModelId();
            }
        }
    }

    public void add(Map<String, Object> row) {
        // Falls back to a row built only from the map when the model is unknown or unifiedRowMeta
        // is off.
        if (null != this.bizModel && isUnifiedRowMeta()) {
            rows.add(DataSetRowUtil.createRow(row, this.bizModel));
        } else {
            rows.add(DataSetRowUtil.createRow(row));
        }
    }

    /**
     * Takes the caller's layout as is, so mixing this with add(Map) can give rows whose metas
     * differ from the first row's.
     */
    public void add(RowMeta rowMeta, Object[] values) {
        rows.add(DataSetRowUtil.createRow(rowMeta, values));
    }

    /**
     * 根据字段名或别名设置Row的属性值
     *
     * @param index 行的顺序
     * @param nameOrAlias 字段名或者别名
     * @param value 值
     * @return 设置值后的行
     */
    public Row set(int index, String nameOrAlias, Object value) {
        // Throws IndexOutOfBoundsException for a bad index and ClassCastException if the stored
        // row is not an AbstractRow.
        AbstractRow row = (AbstractRow) rows.get(index);
        RowMeta rowMeta = row.getRowMeta();
        int fieldIndex = rowMeta.getFieldIndex(nameOrAlias);
        Object[] values = row.values();
        values[fieldIndex] = value;
        // The row is rebuilt from the edited array and stored back at the same index. For example,
        // set(0, "amount", 5) on a row whose "amount" field is at index 1 yields that row with 5
        // in slot 1.
        rows.set(index, DataSetRowUtil.createRow(rowMeta, values));
        return rows.get(index);
    }

    /**
     * Throws CUD_1001 instead of returning null when the business model was never resolved.
     */
    public String getCube() {
        if (null == bizModel) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, "Empty BizModel Error.");
        }
        return bizModel.getCube();
    }

    public RowMeta getRowMeta() {
        if (CollectionUtils.isEmpty(rows)) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, "Empty Rows Error.");
        }

        // Only the first row is read; its meta stands for the whole batch.
        AbstractRow row = (AbstractRow)rows.get(0);
        return row.getRowMeta();
    }

    /**
     * Rejects null with CUD_1001; any non-AbstractRow fails the cast.
     */
    public RowMeta getRowMeta(Row row) {
        if (null == row) {
            throw new EpbsDBException(DataEngineErrorCode.CUD_1001, "Empty Row Error.");
        }

        AbstractRow arrayRow = (AbstractRow) row;
        return arrayRow.getRowMeta();
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public BizModelBean getBizModel() {
        return bizModel;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    /**
     * Returns the live list, so add and set change what callers already hold.
     */
    public List<Row> getRows() {
        return rows;
    }

    /**
     * Replaces the list that add and set work on; getRowMeta throws CUD_1001 if the new list is
     * empty.
     */
    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public TraceInfoParam getTraceInfo() {
        return traceInfo;
    }

    public void setTraceInfo(TraceInfoParam traceInfo) {
        this.traceInfo = traceInfo;
    }

    public boolean isMonitorDataStatus() {
        return monitorDataStatus;
    }

    public void setMonitorDataStatus(boolean monitorDataStatus) {
        this.monitorDataStatus = monitorDataStatus;
    }

    public boolean isHandleCurrency() {
        return handleCurrency;
    }

    public void setHandleCurrency(boolean handleCurrency) {
        this.handleCurrency = handleCurrency;
    }

    public boolean isRule() {
        return isRule;
    }

    public void setRule(boolean rule) {
        isRule = rule;
    }

    public String getPkName() {
        return pkName;
    }

    public void setPkName(String pkName) {
        this.pkName = pkName;
    }

    public Long getDataModelId() {
        return dataModelId;
    }

    public void setDataModelId(Long dataModelId) {
        this.dataModelId = dataModelId;
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    public boolean isUnifiedRowMeta() {
        return unifiedRowMeta;
    }

    public void setUnifiedRowMeta(boolean unifiedRowMeta) {
        this.unifiedRowMeta = unifiedRowMeta;
    }
}
