/*
 * Template for publishing scheme notices: subclasses implement doExecute, and the final execute
 * wraps it. execute keeps only the beans that share the first bean's tenant info and passes them
 * to doExecute. On success, in a new transaction, it updates the target model's strategies from
 * the stored previous text and sets the notice status to wait-confirm. On any exception it marks
 * the master record as notice-failed and returns a failed result.
 */
package kd.epm.epbs.business.erp.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.spi.ISpiService;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.TXUtils;

public abstract class AbstractErpMcNoticeService implements ISpiService<List<McSchemeNoticeBean>, EpbsOperationResult> {

    private static final Log log = LogFactory.getLog(AbstractErpMcNoticeService.class);
    public static final String STRATEGYS_KEY = "strategys";

    public abstract EpbsOperationResult doExecute(List<McSchemeNoticeBean> bean);

    @Override
    public final EpbsOperationResult execute(List<McSchemeNoticeBean> beans) {
        EpbsOperationResult result = null;
        try {
            // An empty list makes get(0) throw, and that exception takes the catch path.
            McSchemeNoticeBean bean = beans.get(0);
            // For tenants A, B, A only the two A beans reach doExecute, and the B bean is dropped
            // from this call.
            beans = beans.stream().filter(e -> e.getTenantinfo().equals(bean.getTenantinfo())).collect(Collectors.toList());
            result = doExecute(beans);
            // 发布成功后更新目标方案的策略
            if (result.isSuccess()) {
                String text = ErpMcToDoListHepler.queryPreText(bean);
                // The strategies array is read from this JSON under STRATEGYS_KEY.
                JSONObject json = JSONObject.parseObject(text);
                List<McSchemeNoticeBean> finalBeans = beans;
                // The strategy update and the status change commit together in their own
                // transaction. If either throws, the catch block marks the notice failed even
                // though doExecute succeeded.
                TXUtils.requiresNew(tx -> {
                    ErpMcStrategyHelper.updateTarget(bean.getTarModelId(), json.getJSONArray(STRATEGYS_KEY));
                    // 更新公告状态为待确认
                    McSchemeNoticeService.getInstance().updateStatus(bean.getSchemeId(), bean.getBatchId(), bean.getTenantinfo(), McSchemeNoticeStatusEnum.WAIT_CONFIRM);

                });
            }
        } catch (Exception e) {
            log.error(e);
            // Uses the filtered list if filtering already completed, otherwise the list as passed
            // in.
            McSchemeNoticeService.getInstance().noticeMasterRecordStatus(beans, McSchemeRecordStatusEnum.NOTICE_FAIL, e.getMessage());
            result = new EpbsOperationResult(false, e.getMessage());
        }
        return result;
    }
}
