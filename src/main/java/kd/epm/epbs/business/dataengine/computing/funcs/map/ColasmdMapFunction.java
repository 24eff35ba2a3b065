/*
 * Evaluates a four-operation arithmetic expression per row, with ? placeholders filled from the
 * configured numeric parameters, and writes the result into a new row. The constructor rejects a
 * blank expression, more placeholders than parameters, or any parameter type other than Long,
 * BigDecimal, Double or Integer, and only then builds the FourFundamentalRules evaluator. process
 * then substitutes values, calculates, and handles failures according to ignoreException.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.util.stream.IntStream;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.funcs.FourFundamentalRules;

public class ColasmdMapFunction extends AbsMapFunction {
    private static final Log log = LogFactory.getLog(ColasmdMapFunction.class);
    protected final FourFundamentalRules rules;
    /**
     * When true, evaluation errors are logged and the row is emitted with a null value instead of
     * failing the job.
     */
    private final boolean ignoreException;

    public ColasmdMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName, boolean ignoreException) {
        super(inRowMeta, express, outRowMeta, jobName);

        this.ignoreException = ignoreException;
        if (null == express.getExpress() || express.getExpress().trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("COLASMD算子计算表达式不能为空。", "ColasmdMapFunction_1", "epm-epml-business", new Object[0]));
        }

        int args = 0;
        final char characterToCount = '?';
        String funcExpress = express.getExpress();
        //把?个数与配置参数个数比较
        if (funcExpress.contains("?")) args = (int) IntStream.range(0, funcExpress.length()).filter((i) -> funcExpress.charAt(i) == characterToCount).count();
        // Counts ? characters in the expression: "?+?*?" with two parameters gives 3 > 2 and is
        // rejected, while fewer placeholders than parameters passes.
        if (args > express.getParams().length) {
            throw new KDBizException(String.format(ResManager.loadKDString("计算表达式：%1$s，参数（%2$s）个数%3$d大于实际配置的参数个数%4$s。", "ColasmdMapFunction_2", "epm-epml-business", new Object[0]), funcExpress, "?", args, express.getParams().length));
        }

        //检查四则基本计算支持的算子类型
        for (FuncParam param : express.getParams()) {
            DataType type = param.getType();
            if (!(type.equals(DataType.LongType) || type.equals(DataType.BigDecimalType) || type.equals(DataType.DoubleType) || type.equals(DataType.IntegerType))) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数类型：%s不支持COLASMD算子。", "ColasmdMapFunction_3", "epm-epml-business", new Object[0]), type.getName()));
            }
        }
        rules = new FourFundamentalRules(inRowMeta);
    }

    @Override
    public RowX process(RowX rowX) {
        FuncParam[] params = this.express.getParams();
        // With no parameters the expression is not evaluated and the row gets a null value.
        if (null == params || params.length == 0) return buildRowX(null, rowX);

        try {
            return buildRowX(rowX, params);
        } catch (Exception e) {
            // Unless ignoreException is set, any failure is rethrown as a KDBizException carrying
            // only the original message.
            if (!ignoreException) throw new KDBizException(e.getMessage());
            log.error(e.getMessage(), e);
        }

        return buildRowX(null, rowX);
    }

    /**
     * 按计算表达式代入参数值计算，并生成新数据行
     */
    protected RowX buildRowX(RowX rowX, FuncParam[] params) throws Exception {
        //获取参数并解析
        String funcExpress = this.rules.buildExpress(rowX, getMapEnv(), params, express.getExpress());

        //计算
        Object value = this.rules.calculate(funcExpress);

        //生成新数据行
        return buildRowX(value, rowX);
    }
}
