/*
 * Evaluates an arithmetic script in two steps. The rules object first substitutes the row's values
 * into the expression text, as in the sample above the call, and then calculates the result. Any
 * failure is rethrown as DataEngineException carrying the original message and cause.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.DataEngineException;

public class ScriptColasmd extends AbsScript {
    @Override
    public Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction) {
        try {
            //numeric:{[gjdpm]genicno}-{[local]flag}
            String funcExpress = mapFunction.getRules().buildExpress(rowX, mapFunction.getMapEnv(), express.getParams(), express.getExpress());
            return mapFunction.getRules().calculate(funcExpress);
        } catch (Exception e) {
            throw new DataEngineException(e.getMessage(), e);
        }
    }
}
