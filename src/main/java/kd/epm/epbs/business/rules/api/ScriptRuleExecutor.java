/*
 * Runs each rule of a rule set as a script and records an outcome per rule in a trace cache keyed
 * by the rule set's id. For every rule it builds a fresh outline and computing context, wires them
 * to each other, and hands the rule content to a rules engine made from that context. A failing
 * rule writes a localized error under its business model id and rethrows. The rethrow stops the
 * loop, so later rules in the set do not run.
 */
package kd.epm.epbs.business.rules.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.Outline;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.trace.TraceLogCache;

public class ScriptRuleExecutor extends AbstractRuleExecutor
{
    private static final Log LOG                = LogFactory.getLog(DefaultRuleExecutor.class);

    @Override
    public void doExecute(Rules rules, Map<String, Object> args)
    {
        // When the base class says to skip, no rule runs and nothing is written to the trace
        // cache.
        if (isSkipExecute())
        {
            return;
        }
        // The argument map is converted once and the same parameter object is shared by every
        // rule's context.
        BizRuleExecParam commonParam = RuleUtil.map2BizRuleExecParam(args);
        for (Rule rule : rules)
        {
            try
            {
                Map<Long, List<String>> ruleSegment = TraceLogCache.get(rules.getId(), LinkedHashMap::new);
                IOutline outline = new Outline();
                ComputingContext ctx = ComputingContext.create(outline, rules, rule, commonParam);
                ctx.setScriptName(rules.getNumber());
                // The outline and context point at each other, so the context must exist before it
                // is set on the outline and before the engine is created from it.
                outline.setComputingContext(ctx);
                RulesEngine defaultRulesEngine = createRulesEngine(ctx);
                defaultRulesEngine.execute(rule.getContent());
                // If a successful rule finds no entries yet, it stores an empty message list under
                // its business model id as a marker; when entries already exist, nothing is added.
                if (ruleSegment.isEmpty())
                {
                    ruleSegment.put(rule.getBizModelId(), new ArrayList<>());
                }
            }
            catch (Exception e)
            {
                LOG.error("olap operator: excute script(" + rule.getContent() + "), result: failure, spendtime ", e);
                Map<Long, List<String>> ruleSegment = TraceLogCache.get(rules.getId(), LinkedHashMap::new);
                List<String> messages = new ArrayList<>();
                // Using put replaces any earlier list stored for the same business model id with
                // this rule's error message.
                ruleSegment.put(rule.getBizModelId(), messages);
                messages.add(String.format(ResManager.loadKDString("%1$s规则%2$s", "ScriptRuleExecutor_1", "epm-epbs-business"), rules.getNumber(), getErrMsg(e, rules.isDebug())));
                throw e;
            }
        }
    }
}
