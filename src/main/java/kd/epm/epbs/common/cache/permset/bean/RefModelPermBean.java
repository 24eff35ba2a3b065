package kd.epm.epbs.common.cache.permset.bean;

import kd.bos.orm.query.QFilter;

/**
 * What a user may see of a referenced model: the filter on its records, the hidden fields, and
 * whether a filter was configured at all.
 *
 * @param <R> type of the hidden fields
 */
public class RefModelPermBean<R> {

    /**
     * No restriction.
     */
    public static final RefModelPermBean EMPTY = new RefModelPermBean<>(null, null, false);

    private final QFilter qFilter;

    private final R hiddenFields;

    private final boolean hasQf;

    /**
     * The hidden fields are whatever the model's handler gives, taken as R.
     */
    @SuppressWarnings("unchecked")
    public RefModelPermBean(QFilter qFilter, Object hiddenFields, boolean hasQf) {
        this.qFilter = qFilter;
        this.hiddenFields = (R) hiddenFields;
        this.hasQf = hasQf;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public R getHiddenFields() {
        return hiddenFields;
    }

    public boolean isHasQf() {
        return hasQf;
    }
}
