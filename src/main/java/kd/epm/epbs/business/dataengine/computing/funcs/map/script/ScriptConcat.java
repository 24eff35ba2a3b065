/*
 * Joins the string forms of all parameter values in order. A null value is appended as the text
 * null, and no parameters yield an empty string.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import kd.bos.algox.RowX;

public class ScriptConcat extends AbsScript {
    @Override
    public Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction) {
        //不判断数量
        int size = express.getParams().length;
        StringBuilder builder = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            Object value = mapFunction.getValue(express.getParams()[i], rowX, mapFunction.getMapEnv());
            builder.append(value);
        }

        return builder.toString();
    }
}
