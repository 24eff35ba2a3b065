/*
 * Runs each rule of a Rules set in turn, giving each its own OLAP connection, outline, computing
 * context and engine from createRulesEngine. Outcomes go into TraceLogCache under the rules id,
 * keyed by each rule's business model id: an empty list on success, or a formatted error message
 * on failure. After a failure the exception is rethrown and the remaining rules do not run.
 */
package kd.epm.epbs.business.rules.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.Outline;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.trace.TraceLogCache;

public class DefaultRuleExecutor  extends AbstractRuleExecutor{

    @Override
    public void doExecute(Rules rules, Map<String, Object> args) {

        // When beforeExecute flagged a skip, no rule runs and no trace entries are written.
        if (isSkipExecute()) {
            return;
        }
        // Converted once and shared by the contexts of every rule.
        BizRuleExecParam commonParam = RuleUtil.map2BizRuleExecParam(args);
        OlapConnection olapConnection = null;
        Long modelId = rules.getModelId();
        for (Rule rule : rules) {
            try {
                // Fetches or creates the map for this rules id; insertion order follows the order
                // in which the rules ran.
                Map<Long, List<String>> ruleSegment = TraceLogCache.get(rules.getId(), LinkedHashMap::new);
                // This rule's own connection is opened before its context is built with it.
                olapConnection = rule.getOlapConnection(modelId);
                if (olapConnection != null) {
                    olapConnection.Open();
                }
                IOutline outline = new Outline();
                ComputingContext ctx = ComputingContext.create(olapConnection, outline, rules, rule, commonParam);
                ctx.setScriptName(rules.getNumber());
                // The outline and context refer to each other, so the back-link is set before the
                // engine uses them.
                outline.setComputingContext(ctx);
                RulesEngine rulesEngine = createRulesEngine(ctx);

                rulesEngine.execute(rule.getContent());
                // An empty list marks success; a later rule with the same business model id
                // overwrites the entry.
                ruleSegment.put(rule.getBizModelId(), new ArrayList<>());

            } catch (Exception e) {
                LOG.error("olap operator: excute script(" + rule.getContent() +
                        "), result: failure, spendtime ", e);
                Map<Long, List<String>> ruleSegment = TraceLogCache.get(rules.getId(), LinkedHashMap::new);
                List<String> messages = new ArrayList<>();
                ruleSegment.put(rule.getBizModelId(), messages);
                messages.add(String.format(ResManager.loadKDString("[%1$s]规则[%2$s]规则逻辑%3$s。", "DefaultRuleExecutor_5",
                        "epm-epbs-business", new Object[0]),
                        rules.getNumber(),rule.getName(),getErrMsg(e,rules.isDebug())));

                // Rethrowing ends the loop, so later rules have no trace entry.
                throw e;
            } finally {
                // Each rule's connection is closed whether it succeeded or failed.
                if (olapConnection != null) {
                    olapConnection.close();
                }
            }
        }
    }
}
