package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import kd.bos.algox.RowX;
import kd.epm.epbs.common.util.D;

/**
 * SUBSTRING(value, start, end) on the value's string form. start defaults to 0 and end to the
 * length, so ("abcdef", 1, 3) gives "bc".
 */
public class ScriptSubstring extends AbsScript {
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

        //substring(gid,0,5)
        int len = express.getParams().length;

        int start = 0;
        idx += 1;
        if (idx < len) {
            // start and end come from the parameters' literal values, not resolved against the row
            // like the first parameter.
            start = D.i(express.getParams()[idx].getValue());
        }

        int end = tmpString.length();
        idx += 1;
        if (idx < len) {
            end = Math.min(D.i(express.getParams()[idx].getValue()), tmpString.length());
        }


        // An end past the length is capped at the length. A start outside 0..length, a negative end,
        // or start greater than end, throws StringIndexOutOfBoundsException.
        return tmpString.substring(start, end);
    }
}
