/*
 * Executes a PC-calc rule set by sending each rule's content, in the set's iteration order, to
 * pcCalc on the service proxied for AppTypeEnum.EMR, along with the set's model id, the set id and
 * the caller's parameters. The first empty content or unsuccessful result stops the run with a
 * RuleException, so later rules are not sent.
 */
package kd.epm.epbs.business.rules.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.mservice.EmrBizCommonMsService;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;

public class PcCalcRuleExecutor extends AbstractRuleExecutor {
    @Override
    public void doExecute(Rules rules, Map<String, Object> paramMap) {
        // Returns at once when isSkipExecute reports true.
        if (isSkipExecute()) {
            return;
        }
        for (Rule rule : rules) {
            String content = rule.getContent();
            if (StringUtils.isEmpty(content)) {
                throw new RuleException(String.format(ResManager.loadKDString("执行折算规则“%1$s”逻辑“%2$s”失败，未提交可执行的内容，请检查配置。", "PcCalcRuleExecutor_1", "epm-epbs-business", new Object[0]), rules.getNumber(), rule.getName()));
            }
            EpbsOperationResult<Map<Long, List<String>>> operationResult = AppBizServiceHelper.proxy(AppTypeEnum.EMR, EmrBizCommonMsService.class).pcCalc(rules.getModelId(), rules.getId(), content, paramMap);
            if (!operationResult.isSuccess()) {
                throw new RuleException(operationResult.getMsg());
            }
        }
    }

    @Override
    public String getErrMsg(Throwable throwable, boolean isRuleDebug) {
        // Reports only the bottom message from RuleUtil and ignores isRuleDebug.
        return RuleUtil.getBottomMessage(throwable);
    }

}
