// A calling application's stand-in: the report-receive service an application registers (found by
// SpiServiceFactory in the packages spi.api.path names); it takes the rows the table copy brought
// into its report table for the scheme's batch.
package host.caller.epbs;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.business.erp.report.service.AbstractMcRecSchemeExectueService;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.util.EpbsOperationResult;

@SdkSpiApi(name = "McRecSchemeExecuteService")
public class McRecSchemeExecuteService extends AbstractMcRecSchemeExectueService {

    private static final String ENTITY = "caller_rpt_data";

    private static QFilter received(McRecSchemeBean bean) {
        return new QFilter("batchid", "=", bean.getId()).and("srcid", "!=", 0L);
    }

    @Override
    public void delete(McRecSchemeBean bean) {
        DeleteServiceHelper.delete(ENTITY, received(bean).toArray());
    }

    @Override
    protected void doExecute(McRecSchemeBean schemeBean) {
        int count = QueryServiceHelper.query(ENTITY, "id", received(schemeBean).toArray()).size();
        schemeBean.setTotalCount(count);
        schemeBean.setStatus(count > 0 ? McRecSchemeStatusEnum.ALL_RECEIVE : McRecSchemeStatusEnum.EXCEPTION);
        schemeBean.setInfo(count > 0 ? null : "no rows received");
    }

    @Override
    public EpbsOperationResult<String> syncPreData(McRecSchemeBean schemeBean) {
        return EpbsOperationResult.successOf(schemeBean.getConfig());
    }
}
