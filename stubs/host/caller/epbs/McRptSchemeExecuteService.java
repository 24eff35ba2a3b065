// A calling application's stand-in: the report-upload service an application registers (found by
// SpiServiceFactory in the packages spi.api.path names); its snapshot is the rows of the
// execution's member list ([{"number", "amount"}]) in its report table, copied by one table copy.
package host.caller.epbs;

import java.math.BigDecimal;
import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.service.AbstractMcRptSchemeExecuteService;
import kd.epm.epbs.business.erp.report.service.ErpMcPRtCommonIscService;
import kd.epm.epbs.business.erp.service.IErpIntegrateService;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.util.EpbsOperationResult;

@SdkSpiApi(name = "McRptSchemeExecuteService")
public class McRptSchemeExecuteService extends AbstractMcRptSchemeExecuteService {

    private static final String ENTITY = "caller_rpt_data";

    @Override
    protected void deleteSnapshotRecord(McRptSchemeBean schemeBean) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("batchid", "=", schemeBean.getDetail().getId()).toArray());
    }

    @Override
    protected EpbsOperationResult<Integer> genSnapshot(McRptSchemeBean schemeBean) {
        JSONArray members = JSON.parseArray(schemeBean.getDetail().getConfig());
        DynamicObject[] rows = new DynamicObject[members.size()];
        for (int i = 0; i < rows.length; i++) {
            JSONObject member = members.getJSONObject(i);
            rows[i] = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            rows[i].set("batchid", schemeBean.getDetail().getId());
            rows[i].set("number", member.getString("number"));
            rows[i].set("amount", member.getBigDecimal("amount") == null ? BigDecimal.ZERO : member.getBigDecimal("amount"));
        }
        SaveServiceHelper.save(rows);
        return EpbsOperationResult.successOf(rows.length);
    }

    @Override
    protected IErpIntegrateService<McRptSchemeBean> getIscIntegrateService(McRptSchemeBean schemeBean) {
        return ErpMcPRtCommonIscService.getInstance("t_" + ENTITY, DBRoute.of("epbs")).setDisableKeyColumns(Collections.emptyList());
    }

    @Override
    public void syncPreData(McRptSchemeBean schemeBean, String preData) {
    }
}
