/*
 * Narrows the model IDs offered by the parent F7 context. When the report-scheme flag is set
 * through the chained setter, the inherited IDs are filtered down to those that appear as target
 * model in epbs_mc_scheme_notice records.
 */
package kd.epm.epbs.business.erp.bean;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.TempModelF7ParamContext;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * @Description 模型F7查询上下文
 */
public class ErpTempModelF7ParamContext extends TempModelF7ParamContext {

    /**
     * Defaults to false, so getLimitedModelIds returns the parent's IDs unchanged unless
     * setRptScheme(true) is called first.
     */
    private boolean isRptScheme = false;

    public ErpTempModelF7ParamContext setRptScheme(boolean isRptScheme) {
        this.isRptScheme = isRptScheme;
        return this;
    }

    /**
     * 报表方案时，仅保留在下发通知中作为目标模型的模型
     *
     * @return 可选模型ID
     */
    @Override
    public Collection<Long> getLimitedModelIds() {
        Collection<Long> ids = super.getLimitedModelIds();
        // If the parent gives no IDs, they are returned as they are. Otherwise the result is a
        // set, so a model targeted by several notices appears once. For example, parent IDs
        // {1,2,3} with notices targeting 2, 2 and 3 give {2,3}.
        if (CollectionUtils.isNotEmpty(ids) && isRptScheme) {
            QFilter qFilter = new QFilter("tarmodel_id", "in", ids);
            return QueryServiceHelper.query("epbs_mc_scheme_notice", "tarmodel_id", qFilter.toArray()).stream().map(e -> e.getLong("tarmodel_id")).collect(Collectors.toSet());
        }
        return ids;
    }

}
