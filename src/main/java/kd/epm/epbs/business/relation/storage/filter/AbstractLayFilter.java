/*
 * Base for lazy row filters that compare one field against cpValue under the given data type.
 * isMatched chains with earlier results: a row already rejected stays rejected without running the
 * subclass test, and only a row still matching reaches doMatched. getQCP supplies the text shown
 * after QCP in toString.
 */
package kd.epm.epbs.business.relation.storage.filter;

import kd.epm.epbs.business.olap.IRowLazyFilter;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

/**
 * @Description 懒汇总过滤器
 *
 */
public abstract class AbstractLayFilter implements IRowLazyFilter{

    protected final String fieldName;

    protected Object cpValue;

    protected final BizModelErDataTypeEnum dataTypeEnum;

    public AbstractLayFilter(String fieldName, Object cpValue, BizModelErDataTypeEnum dataTypeEnum) {
        this.fieldName = fieldName;
        this.cpValue = cpValue;
        this.dataTypeEnum = dataTypeEnum;
    }

    @Override
    public boolean isMatched(boolean ismatched, Row row) {
        if(!ismatched) {
            return false;
        }
        return doMatched(row);
    }

    public abstract boolean doMatched(Row row);

    @Override
    public String toString() {
        return "name:"+fieldName+",cpValue:"+cpValue+",QCP:"+getQCP();
    }

    public abstract String getQCP();
}
