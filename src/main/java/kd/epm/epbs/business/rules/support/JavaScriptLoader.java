/*
 * Holds the business-rule script, read once from the classpath resource "epbs/rules/biz_rule.js"
 * when the lazily created singleton is built. It also builds a per-model script that defines one
 * D_ function for each dimension number and short number, each delegating to $rulefunction.member.
 * getPresetScripts reads the model cache and rebuilds that script on every call; the bundled
 * script is fixed for the life of the singleton.
 */
package kd.epm.epbs.business.rules.support;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.script.ScriptInfo;
import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class JavaScriptLoader {

    private final ScriptInfo jscontent = new SimpleScriptInfo("biz_rule.js", getStringFromResources("epbs/rules/biz_rule.js"));
    /**
     * Template whose two %s slots take the same number; e.g. number "Entity" yields D_Entity(),
     * which prepends 'Entity' at index 0 of its arguments before calling member.
     */
    private static final String dimensionFunc = "function D_%s(){\n    return $rulefunction.member($insertarray(0, '%s', $getarrayarg(arguments)));\n}\n";

    private JavaScriptLoader() {
    }

    public ScriptInfo getBizRuleScript() {
        return jscontent;
    }


    /**
     * The JVM initialises this nested class only on the first getInstance call, so the instance
     * and its script read are created lazily and exactly once without explicit locking.
     */
    private static class JavaScriptLoaderHolder {
        private static final JavaScriptLoader holder = new JavaScriptLoader();
    }

    public static JavaScriptLoader getInstance() {
        return JavaScriptLoaderHolder.holder;
    }

    public static String getStringFromResources(String path) {
        try (InputStream in = JavaScriptLoader.class.getClassLoader().getResourceAsStream(path)) {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            throw new RuleException("load biz-rule.js failed!");
        }
    }

    public static ScriptInfo getPresetScripts(long modelId) {
        StringBuilder stringBuilder = new StringBuilder();
        Map<Long, DimensionBean> dimensionMap = EpbsModelCacheHelper.get(modelId).getDimensionMap();
        dimensionMap.forEach((id, bean) -> {
            String number = bean.getNumber();
            // Dimensions whose number starts with a digit get no function; the first character is
            // read, so the number is expected to be non-empty.
            if(NumberUtils.isDigits(number.substring(0,1))){
                return;
            }
            String shortNumber = bean.getShortNumber();
            stringBuilder.append(String.format(dimensionFunc, number, number));
            // The short number gets its own function only when it differs ignoring case, so
            // "Account" and "account" produce a single definition.
            if(!number.equalsIgnoreCase(shortNumber)){
                stringBuilder.append(String.format(dimensionFunc, shortNumber, shortNumber));
            }
        });
        return new SimpleScriptInfo("biz_dimension.js", stringBuilder.toString());
    }
}
