/*
 * Concatenates the parameters' values in order into one string and writes it to a new row. Row
 * references that match a column contribute that cell, and environment references contribute the
 * entry named by the parameter. Anything else, including an unmatched column name or an absent
 * environment, is appended as literal text.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.util.D;

/**
 * 多个参数拼接成一个结果 字符串
 */
public class ConcatMapFunction extends AbsMapFunction {
    public ConcatMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
    }

    @Override
    public RowX process(RowX rowX) {
        FuncParam[] params = this.express.getParams();

        StringBuilder value = new StringBuilder();
        for (FuncParam param : params) {
            // Example: a row reference to a column holding "E01" followed by the constant "_A"
            // produces "E01_A".
            String val = D.s(param.getValue());
            if (param.getRef() == FuncParamRefEnum.ROWX) {
                // 直接指定列Column
                int idx = getIndexBy(val);
                // A negative index means the name matches no input column, so the name itself is
                // treated as text.
                if (idx >= 0) {
                    value.append(D.s(rowX.get(idx)));
                } else {
                    // 常量字符串
                    value.append(val);
                }
            } else if (param.getRef() == FuncParamRefEnum.ENV) {
                //参数传递环境配置参数：EnvKey
                if (null != getMapEnv()) {
                    value.append(D.s(getMapEnv().get(val)));
                } else {
                    // 常量字符串
                    value.append(val);
                }
            } else {
                // 常量字符串
                value.append(val);
            }
        }

        // Parameters are never validated here, so an empty parameter list yields an empty string.
        return buildRowX(value.toString(), rowX);
    }
}
