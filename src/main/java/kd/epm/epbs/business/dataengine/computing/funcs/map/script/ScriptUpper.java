/*
 * Upper-cases the string form of the first parameter and returns null for a null value.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import java.util.Locale;

import kd.bos.algox.RowX;

public class ScriptUpper extends AbsScript {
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

        // Locale.ROOT keeps the mapping the same whatever the default locale is, so rules such as
        // Turkish dotted and dotless i do not apply.
        return tmpString.toUpperCase(Locale.ROOT);
    }
}
