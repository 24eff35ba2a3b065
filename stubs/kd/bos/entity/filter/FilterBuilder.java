// Stand-in for the platform's filter builder: turns a filter condition on an entity into a QFilter.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreError) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean withCtrlField) {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            if (field == null || entityType.getProperty(field.split("\\.")[0]) == null) {
                throw new KDException(String.format("Entity %s has no field %s.", entityType.getName(), field));
            }
            String cp = row.getCompareType() == null ? QCP.equals : row.getCompareType();
            List<Object> values = row.getValue();
            QFilter f;
            if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
                f = new QFilter(field, cp);
            } else if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
                f = new QFilter(field, cp, values);
            } else {
                f = new QFilter(field, cp, values == null || values.isEmpty() ? null : values.get(0));
            }
            if (qFilter == null) {
                qFilter = f;
            } else if ("1".equals(row.getLogic())) {
                qFilter = qFilter.or(f);
            } else {
                qFilter = qFilter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
