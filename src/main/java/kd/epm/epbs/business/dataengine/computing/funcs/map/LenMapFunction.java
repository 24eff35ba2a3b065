/*
 * Writes the character length of a value into the output row. The value is an input-row field, an
 * environment entry or a literal, depending on the parameter's reference kind.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.util.D;

/**
 * 字符长度操作。
 */
public class LenMapFunction extends AbsMapFunction {

    public LenMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
    }

    @Override
    public RowX process(RowX rowX) {
        FuncParam[] params = express.getParams();
        int value = 0;
        // Each parameter overwrites value, so the result is the length for the last parameter, or
        // 0 when there are no parameters.
        for (FuncParam param : params) {
            String v = D.s(param.getValue());
            if (param.getRef() == FuncParamRefEnum.ROWX) {
                int idx = getIndexBy(v);
                // A name that is not an input field is measured itself, so "abc" gives 3.
                if (idx >= 0) {
                    Object t = rowX.get(idx);
                    value = valueLength(D.s(t));
                } else {
                    value = valueLength(v);
                }
            } else if (param.getRef() == FuncParamRefEnum.ENV) {
                if (null != getMapEnv()) {
                    value = valueLength(D.s(getMapEnv().get(v)));
                } else {
                    value = valueLength(v);
                }
            } else {
                value = valueLength(v);
            }
        }
        return buildRowX(Integer.valueOf(value), rowX);
    }

    private int valueLength(String value) {
        // Null counts as length 0.
        return null == value ? 0 : value.length();
    }
}
