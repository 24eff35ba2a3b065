/*
 * Base for reference-model handlers: init binds the context and model id and clears the filter and
 * hidden fields, which subclasses are left to fill while handling.
 */
package kd.epm.epbs.business.permission.data.handler;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;

public abstract class AbstractRefModelHanler<R> implements IRefModelHandler {

    protected IPermContext _ctx;
    protected long refModelId;
    protected QFilter qf;
    protected R fields;

    @Override
    public void init(IPermContext _ctx, Long refModelId) {
        this._ctx = _ctx;
        this.refModelId = refModelId;
        this.qf = null;
        this.fields = null;
    }

    @Override
    public QFilter getQFilter() {
        // With no filter built, a 1 != 1 filter is returned instead of null; hasQfPermConfig tells
        // the two cases apart.
        return qf == null ? new QFilter("1", "!=", 1) : qf;
    }

    @Override
    public R getHiddenFields() {
        return fields;
    }

    @Override
    public boolean hasQfPermConfig() {
        return qf != null;
    }
}
