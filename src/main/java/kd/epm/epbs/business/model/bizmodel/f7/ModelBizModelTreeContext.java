/*
 * Tree context for ModelBizModelTreeBuilder that adds one QFilter per tree level (model, domain,
 * business model) to the base DynamicTreeContext.
 */
package kd.epm.epbs.business.model.bizmodel.f7;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.tree.DynamicTreeContext;

public class ModelBizModelTreeContext extends DynamicTreeContext {

    /**
     * The builder calls toArray on this filter directly, so it must be set before building. The
     * domain and business-model filters may stay null; those levels are then limited only by their
     * parent ids.
     */
    private QFilter modelQFilter;
    private QFilter domainQFilter;
    private QFilter bizModelQFilter;

    public ModelBizModelTreeContext(String baseEntityId) {
        super(baseEntityId);
    }

    public QFilter getModelQFilter() {
        return modelQFilter;
    }

    public void setModelQFilter(QFilter modelQFilter) {
        this.modelQFilter = modelQFilter;
    }

    public QFilter getDomainQFilter() {
        return domainQFilter;
    }

    public void setDomainQFilter(QFilter domainQFilter) {
        this.domainQFilter = domainQFilter;
    }

    public QFilter getBizModelQFilter() {
        return bizModelQFilter;
    }

    public void setBizModelQFilter(QFilter bizModelQFilter) {
        this.bizModelQFilter = bizModelQFilter;
    }
}
