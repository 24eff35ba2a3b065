/*
 * Builds an ORM entity input: when no row metadata is configured it is derived from the entity
 * named by entityName, then a select list is generated from that metadata and passed with algoKey,
 * entityName and filters to OrmInput.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

/**
 * 实体类型输入
 *
 */
public class OrmInputNode extends InputNode {
    private String algoKey;
    private String entityName;
    private String selectFields;
    private QFilter[] filters;

    @Override
    public Input buildAlgoInput() {
        // A configured rowMeta with at least one column takes precedence; only a null or empty one
        // is replaced from the entity.
        if (null == this.rowMeta || this.rowMeta.getFieldCount() == 0) {
            this.rowMeta = ScheduleUtils.entityToRowMeta(this.entityName);
        }
        // This local select list shadows the field, and the field is updated only when the list is
        // non-empty, so getSelectFields reports the last non-empty list.
        String selectFields = ScheduleUtils.buildSelectFields(this.rowMeta);
        if (!StringUtils.isEmpty(selectFields)) {
            this.selectFields = selectFields;
        }
        return new OrmInput(this.algoKey, this.entityName, selectFields, this.filters, this.rowMeta);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public void setAlgoKey(String algoKey) {
        this.algoKey = algoKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
