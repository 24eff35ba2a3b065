/*
 * Immutable value object that bundles what a paged id query needs; each field is set once by the
 * constructor and read through its getter.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

/**
 * Paging over an entity's ids: the entity, the filter, the order and the page size.
 */
public class DyPageVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    private final QFilter filter;

    private final String orderBy;

    /**
     * Rows per page; the constructor does not check it, so zero or negative values pass through to
     * the caller.
     */
    private final int pageSize;

    public DyPageVO(String entityName, QFilter filter, String orderBy, int pageSize) {
        this.entityName = entityName;
        this.filter = filter;
        this.orderBy = orderBy;
        this.pageSize = pageSize;
    }

    public String getEntityName() {
        return entityName;
    }

    public QFilter getFilter() {
        return filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getPageSize() {
        return pageSize;
    }
}
