/*
 * Fills an arithmetic expression with values from a row and evaluates it. buildExpress swaps each
 * '?' placeholder for a parameter value read from the row and the environments. calculate then
 * hands the finished text to the FelEngine instance and passes the result through D.n.
 */
package kd.epm.epbs.business.dataengine.computing.funcs;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Function;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.computing.fel.FelEngine;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.IFunction;
import kd.epm.epbs.common.util.D;

/**
 * @Description 四则运算
 */
public class FourFundamentalRules extends Function implements IFunction {

    private FelEngine felEngine;

    /**
     * The row meta given here is what getInRowMeta reports as the input meta.
     */
    public FourFundamentalRules(RowMeta rowMeta) {
        this.sourceRowMeta = rowMeta;
        this.felEngine = FelEngine.instance;
    }

    /**
     * Placeholders are filled left to right, one per parameter in array order, and an expression
     * without '?' comes back untouched. For '?-?', the first parameter's text replaces the first
     * '?', and the second parameter's text then replaces the only '?' left.
     */
    public String buildExpress(RowX rowX, Map<String, FuncEnv> mapEnv, FuncParam[] params, String express) {
        if (!express.contains("?")) {
            return express;
        }
        for (FuncParam param : params) {
            Object value = this.getValue(param, rowX, mapEnv);
            // A missing value is treated as "0" so the expression can still be evaluated.
            if (null == value) {
                value = "0";
            }
            // Only the four numeric types are accepted, and each is substituted the same way; any
            // other type aborts the whole build with an error naming that type.
            DataType type = param.getType();
            if (type.equals(DataType.LongType)) {
                express = express.replaceFirst("\\?", D.s(value));
            } else if (type.equals(DataType.BigDecimalType)) {
                express = express.replaceFirst("\\?", D.s(value));
            } else if (type.equals(DataType.DoubleType)) {
                express = express.replaceFirst("\\?", D.s(value));
            } else if (type.equals(DataType.IntegerType)) {
                express = express.replaceFirst("\\?", D.s(value));
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("参数类型：%s不支持COLASMD算子。", "FourFundamentalRules_1", "epm-epml-business", new Object[0]), type.getName()));
            }
        }
        return express;
    }

    public BigDecimal calculate(String expression) throws Exception {
        // Any exception raised during evaluation propagates to the caller.
        return D.n(this.felEngine.eval(expression));
    }

    @Override
    public RowMeta getInRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public RowMeta getOutRowMeta() {
        // No output meta is declared, so callers get null.
        return null;
    }
}
