/*
 * Runs allocation ("share") rules by sending each rule's content to a remote service of the EMR
 * application, together with the model id, rule set id and caller arguments. Messages the service
 * returns are logged per key through RuleUtil before its success flag is checked. Messages from a
 * failed call are therefore still recorded. The first empty content or failed call throws and
 * stops the remaining rules.
 */
package kd.epm.epbs.business.rules.api;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.mservice.EmrBizCommonMsService;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;

public class ShareRuleExecutor extends AbstractRuleExecutor
{

    @Override
    public void doExecute(Rules rules, Map<String, Object> args)
    {
        if (isSkipExecute())
        {
            return;
        }
        for (Rule rule : rules)
        {
            String content = rule.getContent();
            // An empty script is rejected before any remote call, with a message naming the rule
            // set number and the rule name.
            if (StringUtils.isEmpty(content))
            {
                throw new RuleException(String.format(ResManager.loadKDString("执行分摊规则“%1$s”逻辑“%2$s”失败，未提交可执行的内容，请检查配置。",
                        "ShareRuleExecutor_3", "epm-epbs-business"), rules.getNumber(), rule.getName()));
            }
            EpbsOperationResult<Map<Long, List<String>>> operationResult = AppBizServiceHelper
                    .proxy(AppTypeEnum.EMR, EmrBizCommonMsService.class).share(rules.getModelId(), rules.getId(),
                            content, args);
            Map<Long, List<String>> data = operationResult.getData();
            if (Objects.nonNull(data))
            {
                // Each map key is passed as the id under which that key's messages are logged; a
                // null data map simply skips logging.
                data.forEach((k, v) -> v.forEach(msg -> RuleUtil.doExecuteLog(msg, rules.getId(), k)));
            }
            if (!operationResult.isSuccess())
            {
                throw new RuleException(operationResult.getMsg());
            }
        }
    }
    
    /**
     * Error text is whatever RuleUtil extracts as the bottom message of the throwable; the debug
     * flag is ignored here.
     */
    @Override
    public String getErrMsg(Throwable e, boolean isDebug)
    {
        return RuleUtil.getBottomMessage(e);
    }
}
