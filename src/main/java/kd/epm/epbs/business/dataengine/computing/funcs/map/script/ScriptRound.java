/*
 * Rounds the first parameter half-up to the number of decimal places given by the second
 * parameter.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algox.RowX;
import kd.epm.epbs.common.util.D;

public class ScriptRound extends AbsScript {
    @Override
    public Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction) {
        int idx = 0;
        Object value = mapFunction.getValue(express.getParams()[idx], rowX, mapFunction.getMapEnv());


        // Without a digit parameter the value is returned as is; a negative digit count is raised
        // to 0.
        if (express.getParams().length < 2) {
            return value;
        }

        int numDigits = D.i(mapFunction.getValue(express.getParams()[1], rowX, mapFunction.getMapEnv()));
        numDigits = Math.max(numDigits, 0);

        if (null == value) {
            return null;
        }

        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(numDigits, RoundingMode.HALF_UP);
        }
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 with 2
        // digits gives 2.68 and not the 2.67 its exact binary value would give. The result is
        // returned as a Double.
        if (value instanceof Double) {
            BigDecimal decimal = BigDecimal.valueOf((Double) value);
            return Double.valueOf(decimal.setScale(numDigits, RoundingMode.HALF_UP).toPlainString());
        }
        if (value instanceof Float) {
            BigDecimal decimal = BigDecimal.valueOf((Float) value);
            return Double.valueOf(decimal.setScale(numDigits, RoundingMode.HALF_UP).toPlainString());
        }

        return stringRound(value, numDigits);
    }

    /**
     * Strings are rounded as decimals and returned as plain text, so "3.14159" with 2 digits gives
     * "3.14". Integer, Long, other types and unparsable strings are returned unchanged.
     */
    private Object stringRound(Object value, int numDigits) {
        if (value instanceof String) {
            try {
                BigDecimal decimal = new BigDecimal(value.toString());
                return decimal.setScale(numDigits, RoundingMode.HALF_UP).toPlainString();
            } catch (Exception e) {
                //string 无法formate。忽略它
                return value;
            }
        }
        return value;
    }
}
