/*
 * Returns the length of the first parameter's string form, such as 3 for the number 123, or null
 * for a null value.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import kd.bos.algox.RowX;

public class ScriptLen extends AbsScript {
    @Override
    public Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction) {
        int idx = 0;
        Object value = mapFunction.getValue(express.getParams()[idx], rowX, mapFunction.getMapEnv());
        if (null == value) {
            return null;
        }

        String tmpString;
        if (value instanceof String) {
            tmpString = value.toString();
        } else {
            tmpString = String.valueOf(value);
        }

        return tmpString.length();
    }
}
