/*
 * Tells the master tenant about a status change for notice details. The overloads narrow down in
 * steps: a notice id loads the notice beans, and the first bean plus the detail ids, status number
 * and all-receive flag fill a McStatusDealBean. That bean is sent through
 * McStatusCallBackNoticeService to the tenant resolved from the bean's tenant code and account id.
 */
package kd.epm.epbs.business.erp.service;

import java.util.Collection;
import java.util.List;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McStatusDealBean;
import kd.epm.epbs.business.erp.enums.McSchemeRecordOpStatusEnum;
import kd.epm.epbs.business.erp.openapi.McStatusCallBackNoticeService;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 下发消息告知主租户
 */
public class ErpMcSubTenantMessageHelper {


    public static CustomApiResult<Object> sendMasterMessage(Long mcNoticeId, Collection<Long> detailIds, McSchemeRecordOpStatusEnum statusEnum) {
        // Uses true as the all-receive flag.
        return sendMasterMessage(mcNoticeId, detailIds, statusEnum, true);
    }

    public static CustomApiResult<Object> sendMasterMessage(Long mcNoticeId, Collection<Long> detailIds, McSchemeRecordOpStatusEnum statusEnum, boolean isAllReceive) {
        // The filter is on a single id, and only the first returned bean is used.
        List<McSchemeNoticeBean> beans = McSchemeNoticeService.getInstance().queryList(new QFilter("id", "=", mcNoticeId), -1);
        return sendMasterMessage(beans, detailIds, statusEnum, isAllReceive);
    }

    public static CustomApiResult<Object> sendMasterMessage(List<McSchemeNoticeBean> beans, Collection<Long> detailIds, McSchemeRecordOpStatusEnum statusEnum, boolean isAllReceive) {

        // With no notice beans, no API call is made and a failed result with code "001" is
        // returned.
        if (CollectionUtils.isNotEmpty(beans)) {
            McSchemeNoticeBean bean = beans.get(0);
            // The account id is turned into a String by concatenation with "" before the tenant
            // lookup.
            CstyTenantInfo iscTenantInfo = CtsyTenantServiceHelper.get(bean.getTenantCode(), bean.getAccountId() + "");
            McStatusDealBean mcStatusDealBean = new McStatusDealBean();
            mcStatusDealBean.setBatchId(bean.getBatchId());
            mcStatusDealBean.setOpStatus(statusEnum.getNumber());
            mcStatusDealBean.setTarModelId(bean.getTarModelId());
            mcStatusDealBean.setTarBizModelId(bean.getTarBizModelId());
            mcStatusDealBean.setDetailIds(detailIds);
            mcStatusDealBean.setAllReceive(isAllReceive);
            return new McStatusCallBackNoticeService().invokeApi(iscTenantInfo, mcStatusDealBean);
        }
        return CustomApiResult.fail("001", "not record for notice.");
    }

}
