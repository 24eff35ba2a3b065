/*
 * Strips leading and trailing characters up to the space character from the string form of the
 * first parameter, returning null for a null value; the number 12 comes back as the String "12".
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import kd.bos.algox.RowX;

public class ScriptTrim extends AbsScript {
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

        return tmpString.trim();
    }
}
