/*
 * Default notice service: doExecute does no work and returns a new EpbsOperationResult, leaving
 * all follow-up to the base class execute.
 */
package kd.epm.epbs.business.erp.service;

import java.util.List;

import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class CommonErpMcNoticeService extends AbstractErpMcNoticeService {

    @Override
    public EpbsOperationResult doExecute(List<McSchemeNoticeBean> bean) {
        return new EpbsOperationResult();
    }

}
