/*
 * Handles a status callback from a child tenant. It reads batch, target and detail ids into a
 * McStatusDealBean and validates them. It then hands them, with the mapped operation status and
 * the all-receive flag, to McSchemeRecordService to update record finish status.
 */
package kd.epm.epbs.business.erp.openapi;

import java.util.List;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.business.erp.bean.McStatusDealBean;
import kd.epm.epbs.business.erp.enums.McSchemeRecordOpStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeRecordService;
import kd.epm.epbs.business.model.openapi.AbstractCommonWebApiService;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 更新信息状态
 */
public class McStatusCallBackNoticeService extends AbstractCommonWebApiService {
    @Override
    public CustomApiResult<Object> execute(OpenApiRequest params) {
        McStatusDealBean bean = new McStatusDealBean(params.getCustomMap());
        List<Long> detailIds = bean.getDetailIds();
        // The batch id and target model id are required; each missing one fails with code 300
        // before any update runs.
        if(IDUtils.isNull(bean.getBatchId())){
            return CustomApiResult.fail("300","batchId is empty");
        }
        if(IDUtils.isNull(bean.getTarModelId())){
            return CustomApiResult.fail("300","tarModelId is empty");
        }
        // An empty detail id list is accepted only when the all-receive flag is set, so a
        // whole-target acceptance need not list its details.
        if(CollectionUtils.isEmpty(detailIds) && !bean.isAllReceive()){
            return CustomApiResult.fail("300","detailIds is empty");
        }

        // The operation status number is converted through McSchemeRecordOpStatusEnum before it is
        // passed on.
        McSchemeRecordService.getInstance().updateFinshStatusByChildTenant(
                bean.getBatchId()
                ,bean.getTarModelId()
                ,bean.getTarBizModelId()
                ,bean.getDetailIds()
                , McSchemeRecordOpStatusEnum.getByNumber(bean.getOpStatus())
                , bean.isAllReceive()
        );
        return CustomApiResult.success(null);
    }
}
