/*
 * Catalog-bill list handler that also lets the current user see records they created. It adds the
 * creator field to the selected bill fields, and ORs "creator equals current user" into both the
 * list filter and the template filter, creating the filter when there is none. It also replaces
 * the model filter with one that matches every row. The user comes from the request context, not
 * from the permission context, and setCreatorIdKey changes the creator field.
 */
package kd.epm.epbs.business.permission.data.context;

import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * 台账单据数据权限, 附加创建人条件
 */
public class NoModelBizCataLogBillListPermHandler<T extends BizTreeListPermContext> extends BizCataLogBillListPermHandler {
    private String creatorKey = "creator_id";

    public NoModelBizCataLogBillListPermHandler(String catalogFormId, String billFormId) {
        super(catalogFormId, billFormId);
    }

    @Override
    protected String getSelectFieldsFromBillList() {
        // Selects the creator column so that it can be read alongside the parent's fields.
        return super.getSelectFieldsFromBillList() + "," + creatorKey;
    }

    @Override
    protected QFilter createListPermQf() {
        QFilter qf = super.createListPermQf();
        if (qf == null) {
            qf = new QFilter(creatorKey, "=", RequestContext.get().getCurrUserId());
        } else {
            qf.or(creatorKey, "=", RequestContext.get().getCurrUserId());
        }
        return qf;
    }

    @Override
    protected QFilter getTemplateQFilterByCateIds$(QFilter catePermQFilter, Collection cateIds, QFilter tplPermQFilter) {
        if (tplPermQFilter != null) {
            // The OR changes the filter object it was handed before passing it on to the parent.
            tplPermQFilter.or(creatorKey, "=", RequestContext.get().getCurrUserId());
        } else {
            tplPermQFilter = new QFilter(creatorKey, "=", RequestContext.get().getCurrUserId());
        }
        return super.getTemplateQFilterByCateIds$(catePermQFilter, cateIds, tplPermQFilter);
    }

    @Override
    protected QFilter getModelQfilter(String formId) {
        return new QFilter("1", "=", 1);
    }

    public void setCreatorIdKey(String creatorKey) {
        this.creatorKey = creatorKey;
    }
}
