/*
 * Base type for the script functions, plus a lazily built registry that maps each function enum to
 * one shared implementation. The private constructor fills the registry with twelve instances, and
 * only the anonymous registry object created in factory calls it. Every concrete script uses the
 * public constructor, so its own map stays empty. Callers ask factory for an enum and invoke exec
 * with the expression, the current row and the owning ScriptMapFunction.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.enums.computing.ScriptFuncEnum;

public abstract class AbsScript implements Serializable {
    private final Map<ScriptFuncEnum, AbsScript> implMap = new HashMap<>(8);
    private static AbsScript instance = null;

    public AbsScript() {}

    private AbsScript(boolean instance) {
        if (instance) {
            implMap.put(ScriptFuncEnum.IF, new ScriptIf());
            implMap.put(ScriptFuncEnum.COLASMD, new ScriptColasmd());
            implMap.put(ScriptFuncEnum.LEN, new ScriptLen());
            implMap.put(ScriptFuncEnum.SUBSTRING, new ScriptSubstring());
            implMap.put(ScriptFuncEnum.CONCAT, new ScriptConcat());
            implMap.put(ScriptFuncEnum.LOWER, new ScriptLower());
            implMap.put(ScriptFuncEnum.UPPER, new ScriptUpper());
            implMap.put(ScriptFuncEnum.TRIM, new ScriptTrim());
            implMap.put(ScriptFuncEnum.NOW, new ScriptNow());
            implMap.put(ScriptFuncEnum.DATE_FORMAT, new ScriptDateFormat());
            implMap.put(ScriptFuncEnum.ABS, new ScriptAbs());
            implMap.put(ScriptFuncEnum.ROUND, new ScriptRound());
        }
    }

    /**
     * Builds the registry on the first call and reuses it afterwards; an enum with no registered
     * implementation yields null.
     */
    public static AbsScript factory(ScriptFuncEnum funcEnum) {
        if (null == instance) {
            instance = new AbsScript(true) {
                @Override
                public Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction) {
                    return null;
                }
            };
        }

        return instance.getImplMap().get(funcEnum);
    }

    public Map<ScriptFuncEnum, AbsScript> getImplMap() {return implMap;}

    public abstract Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction);
}
