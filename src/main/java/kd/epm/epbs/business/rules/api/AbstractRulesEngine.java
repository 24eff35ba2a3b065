/*
 * Runs one rule script in the platform JavaScript engine, bound to a ComputingContext. execute
 * builds the script list in order: the base business-rule library, a BigDecimal scale setup on
 * newer platforms, the model/domain global function, then the rule text with an END() call
 * appended. It runs them with the rule variable provider. Debug lines and a debug id go into
 * ThreadCache, and any "RuleDataValueMap" list left there is saved as a trace log afterwards.
 * Subclasses can override createVarProvider, getScriptInfos and saveTraceLog.
 */
package kd.epm.epbs.business.rules.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptInfo;
import kd.bos.script.VarProvider;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KExecutor;
import kd.bos.script.jsengine.mate.KContextEnv;
import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.licence.VersionService;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.RuleVarProvider;
import kd.epm.epbs.business.rules.support.JavaScriptLoader;
import kd.epm.epbs.business.rules.support.PlatFormVersionUtil;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.util.StringUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.RhinoException;

public abstract class AbstractRulesEngine implements RulesEngine {
    private static final Log LOG = LogFactory.getLog(AbstractRulesEngine.class);

    /**
     * The version at or above which the fixed-scale script is added.
     */
    private final static String MIN_PLATFORM_VERSION = "5.0.014.0";

    private final ComputingContext ctx;

    @Override
    public ComputingContext getRulesEngineContext() {
        return ctx;
    }

    public AbstractRulesEngine(ComputingContext ctx) {
        this.ctx = ctx;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T execute(String script) {
        ScriptExecutor executor = ScriptExecutor.create();
        VarProvider ruleVarProvider = createVarProvider(ctx);
        // Registers this executor on the context's outline before anything runs.
        ctx.getOutline().setScriptExecutor(executor);
        List<ScriptInfo> scriptInfos = getScriptInfos();
        // Versions are compared part by part as numbers.
        String platformVersion = PlatFormVersionUtil.getVersionInfos();
        // An empty version string skips the scale script entirely.
        if(StringUtils.isNotEmpty(platformVersion) && VersionService.getVersionComparetor().compare(platformVersion, MIN_PLATFORM_VERSION)>=0){
            // Inserted after the base library and before the global and rule scripts, so that
            // beginBigDecimalScale(15,'half_up') runs ahead of them.
            SimpleScriptInfo scale = new SimpleScriptInfo("biz_scale.js", "beginBigDecimalScale(15,'half_up');");
            scriptInfos.add(scale);
        }
        // 添加规则执行全局的脚本
        String globalFunction = RuleUtil.getGlobalFunction(ctx.getModelId(), ctx.getDomainId());
        if (StringUtils.isNotBlank(globalFunction)) {
            SimpleScriptInfo simpleGlobalFunctionInfo = new SimpleScriptInfo("global_function.js", globalFunction);
            scriptInfos.add(simpleGlobalFunctionInfo);
        }
        // A limit of -1 keeps trailing empty strings, so "a\n" yields ["a",""] and the list
        // matches the script's lines.
        ThreadCache.put("debugLines", Arrays.asList(script.split("\n", -1)));
        // END() goes on a new line past the last stored debug line, so it is always called after
        // the rule body.
        String newScript = script + '\n' +
                "END();";

        // 添加规则脚本
        ScriptInfo curInfo = new SimpleScriptInfo(String.valueOf(getRulesEngineContext().getScriptName()),newScript,true);
        scriptInfos.add(curInfo);
        // The lambda's ctx is the script context, which shadows the ComputingContext field inside
        // this block.
        executor.init(ctx -> {
            ctx.setVarProvider(ruleVarProvider);
            (((KContext) ctx)).setLimit(ScriptConfig.getTimeOut(), ScriptConfig.getDebugTimeOut(), -1, 100_000);
        });

        String debugId = UUID.randomUUID().toString();
        // A script context already bound to this thread means a script is running here, so nested
        // execution is refused before begin.
        if (KContext.get() != null) {
            throw new KDBizException(ResManager.loadKDString("不允许重复执行",
                    "AbstractRulesEngine_1",
                    "epm-epbs-business",
                    new Object[]{}));
        }
        try {
            executor.begin();
            ((KExecutor) executor).attachDebug(null);
            ThreadCache.put("debugId", debugId);
            ((KExecutor) executor).debugStepStart(false);
            ((Context) executor.getContext()).getWrapFactory().setJavaPrimitiveWrap(false);
            ((Context) executor.getContext()).setDebugger(new LineDebugger(), null);
            Object result = executor.exec(scriptInfos.toArray(new ScriptInfo[]{}));
            return (T) result;
        } catch (RhinoException e1) {
            LOG.error("业务规则执行异常",e1);
            throw e1;
        } catch (Exception e) {
            LOG.error("业务规则执行异常",e);
            if( e.getCause() instanceof EcmaError){
                throw new KDBizException(e.getCause().getMessage());
            } else {
                throw new KDBizException(e.getMessage());
            }
        } finally {
            // Ends the executor and exits the script environment whether or not the script failed.
            executor.end();
            KContextEnv.exit();
            Rule rule = getRulesEngineContext().getRule();
            String script2 = rule.getContent();
            LOG.info(String.format("执行规则逻辑[%s]完成",script2));
            // Saves trace data only when the thread cache holds a List under this key; the entry
            // is not removed here.
            if (ThreadCache.get("RuleDataValueMap") instanceof List) {
                saveTraceLog((List<Map<String, Object>>) ThreadCache.get("RuleDataValueMap"), ctx);
            }
        }
    }

    protected void saveTraceLog(List<Map<String, Object>> list, ComputingContext ctx) {
        RuleUtil.saveDataTraceLog(list, ctx);
    }


    protected VarProvider createVarProvider(ComputingContext ctx) {
        return new RuleVarProvider(ctx);
    }

    /**
     * Returns a new mutable list, because execute appends the scale, global and rule scripts to
     * it.
     */
    protected List<ScriptInfo> getScriptInfos() {
        List<ScriptInfo> scriptInfos = new ArrayList<>();
        scriptInfos.add(JavaScriptLoader.getInstance().getBizRuleScript());
        return scriptInfos;
    }
}
