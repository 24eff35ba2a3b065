/*
 * Returns the absolute value of the first parameter and keeps its numeric type, so -3 gives 3 and
 * a BigDecimal -1.50 gives 1.50.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import java.math.BigDecimal;

import kd.bos.algox.RowX;

public class ScriptAbs extends AbsScript {
    @Override
    public Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction) {
        int idx = 0;
        Object value = mapFunction.getValue(express.getParams()[idx], rowX, mapFunction.getMapEnv());

        if (null == value) {
            return null;
        }

        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).abs();
        }
        // Math.abs of Integer.MIN_VALUE, and likewise of Long.MIN_VALUE, overflows and returns the
        // same negative value.
        if (value instanceof Integer) {
            return Math.abs((Integer) value);
        }
        if (value instanceof Double) {
            return Math.abs((Double) value);
        }
        if (value instanceof Float) {
            return Math.abs((Float) value);
        }
        if (value instanceof Long) {
            return Math.abs((Long) value);
        }

        return stringAbs(value);
    }

    /**
     * A String is parsed as a decimal and returned as plain text, so "-2.5" becomes "2.5".
     * Unparsable strings and any other type, such as Short, come back unchanged.
     */
    private Object stringAbs(Object value) {
        if (value instanceof String) {
            try {
                BigDecimal decimal = new BigDecimal(value.toString());
                return decimal.abs().toPlainString();
            } catch (Exception e) {
                //string 无法formate。忽略它
                return value;
            }
        }
        return value;
    }
}
