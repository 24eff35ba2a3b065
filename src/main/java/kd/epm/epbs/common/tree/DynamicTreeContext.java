package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * A tree whose nodes are rows of one entity: the entity, the fields selected, the filters, the
 * order, what a node shows and which fields a node carries as data.
 */
public class DynamicTreeContext extends TreeContext {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    private String selectFields = "id,number,name,parent";

    private String orderby;

    private ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMBER_NAME;

    private final List<QFilter> qFilters = new ArrayList<>(4);

    private final List<String> fillNodeFields = new ArrayList<>(4);

    public DynamicTreeContext(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public ShowTypeEnum getShowTypeEnum() {
        return showTypeEnum;
    }

    /**
     * Filters are and-ed.
     */
    public void addFilter(QFilter qFilter) {
        qFilters.add(qFilter);
    }

    public QFilter[] getqFilters() {
        return qFilters.toArray(new QFilter[0]);
    }

    public Collection<String> getFillNodeFields() {
        return fillNodeFields;
    }
}
