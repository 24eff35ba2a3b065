/*
 * Formats a Date taken from the first parameter with the pattern given by the second parameter.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import java.util.Date;

import kd.bos.algox.RowX;
import kd.epm.epbs.common.util.D;

import org.apache.commons.lang3.time.FastDateFormat;

public class ScriptDateFormat extends AbsScript {
    @Override
    public Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction) {
        Object value = mapFunction.getValue(express.getParams()[0], rowX, mapFunction.getMapEnv());
        // Formatting happens only for a Date with a pattern parameter present; any other value is
        // returned unchanged. An invalid pattern makes FastDateFormat throw
        // IllegalArgumentException.
        if (value instanceof Date && express.getParams().length > 1) {
            String format = D.s(mapFunction.getValue(express.getParams()[1], rowX, mapFunction.getMapEnv()));
            FastDateFormat instance = FastDateFormat.getInstance(format);
            return instance.format(value);
        }
        return value;//都有问题，直接返回已有值。
    }
}
