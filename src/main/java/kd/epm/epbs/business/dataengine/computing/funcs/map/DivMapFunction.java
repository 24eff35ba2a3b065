/*
 * Divides values for each input row. Each configured division takes its dividend and its divisor
 * from either a constant in the expression or a named input field, and it writes the quotient into
 * the output field named by its alias. The constructor checks that the expression is a DivExpress
 * with at least one division, then runs validity, which rejects constant zero operands before any
 * row is read. process then resolves the operands the same way for each row and checks at run time
 * the divisors that come from fields.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;

/**
 * 除法
 */
public class DivMapFunction extends AbsMapFunction {
    /**
     * The divisions are read from here, cast once in the constructor so no cast is needed for each
     * row.
     */
    private final DivExpress divExpress;

    public DivMapFunction(RowMeta inRowMeta,
                          FuncExpress express,
                          RowMeta outRowMeta,
                          String jobName) {
        super(inRowMeta, express, outRowMeta, jobName);

        // The type is checked before the cast so that a wrong expression type ends in a
        // DataEngineException, not a ClassCastException.
        if (!(express instanceof DivExpress)) {
            throw new DataEngineException(DataEngineErrorCode.FUNC_1000, ResManager.loadKDString("express参数类型错误。", "DivMapFunction_1", "epm-epbs-business"));
        }
        this.divExpress = (DivExpress) express;

        if (divExpress.getDivs() == null || divExpress.getDivs().length == 0) {
            throw new DataEngineException(DataEngineErrorCode.FUNC_1001, ResManager.loadKDString("express参数配置错误。", "DivMapFunction_2", "epm-epbs-business"));
        }

        // Runs last because it reads divExpress, which must be set and non-empty by this point.
        validity();
    }

    @Override
    public RowX process(RowX rowX) {
        // The output row starts from what buildRowX makes of the input row, and each quotient is
        // then written into its alias slot.
        RowX newRow = buildRowX(null, rowX, null);
        for (DivExpress.Express exp : divExpress.getDivs()) {
            BigDecimal dividend;
            BigDecimal divisor;
            int idx;
            // The cons code says which operand is a constant: 01 means a constant dividend and a
            // field divisor, 10 means a field dividend and a constant divisor, 11 means both are
            // constants, and any other code means both are fields.
            switch (exp.getCons()) {
                case "01":
                    dividend = new BigDecimal(exp.getDividend());
                    idx = inRowMeta.getFieldIndex(exp.getDivisor());
                    divisor = new BigDecimal(rowX.getString(idx));
                    break;
                case "10":
                    idx = inRowMeta.getFieldIndex(exp.getDividend());
                    dividend = new BigDecimal(rowX.getString(idx));
                    divisor = new BigDecimal(exp.getDivisor());
                    break;
                case "11":
                    dividend = new BigDecimal(exp.getDividend());
                    divisor = new BigDecimal(exp.getDivisor());
                    break;
                default:
                    idx = inRowMeta.getFieldIndex(exp.getDividend());
                    // Only in the both-fields case is a null dividend read as zero, which gives a
                    // quotient of zero.
                    if (null == rowX.getString(idx)) {
                        dividend = BigDecimal.ZERO;
                    } else {
                        dividend = new BigDecimal(rowX.getString(idx));
                    }
                    idx = inRowMeta.getFieldIndex(exp.getDivisor());
                    divisor = new BigDecimal(rowX.getString(idx));
            }
            // Checked again for each row because a divisor read from a field cannot be checked
            // when the function is built.
            if (divisor.signum() == 0) {
                throw new DataEngineException(DataEngineErrorCode.FUNC_1002, ResManager.loadKDString("除数不能为0。", "DivMapFunction_3", "epm-epbs-business"));
            }
            idx = outRowMeta.getFieldIndex(exp.getAlias());
            // This divide keeps the dividend's scale and rounds away from zero: 7 / 2 gives 4, 7.0
            // / 2 gives 3.5, and 1.00 / 3 gives 0.34.
            newRow.set(idx, dividend.divide(divisor, RoundingMode.UP));
        }
        return newRow;
    }

    /**
     * Checks each division once, at construction. A constant dividend of zero is rejected as
     * meaningless and a constant divisor of zero as invalid. Alias and field names are looked up
     * in the row metadata and the results are discarded.
     */
    private void validity() {
        for (DivExpress.Express exp : divExpress.getDivs()) {
            BigDecimal divisor = null;
            BigDecimal dividend;
            outRowMeta.getFieldIndex(exp.getAlias());
            switch (exp.getCons()) {
                case "01":
                    dividend = new BigDecimal(exp.getDividend());
                    if (dividend.signum() == 0) {
                        throw new DataEngineException(DataEngineErrorCode.FUNC_1003, ResManager.loadKDString("被除数为0无计算意义。", "DivMapFunction_4", "epm-epbs-business"));
                    }
                    inRowMeta.getFieldIndex(exp.getDivisor());
                    break;
                case "10":
                    inRowMeta.getFieldIndex(exp.getDividend());
                    divisor = new BigDecimal(exp.getDivisor());
                    break;
                case "11":
                    dividend = new BigDecimal(exp.getDividend());
                    if (dividend.signum() == 0) {
                        throw new DataEngineException(DataEngineErrorCode.FUNC_1003, ResManager.loadKDString("被除数为0无计算意义。", "DivMapFunction_4", "epm-epbs-business"));
                    }
                    divisor = new BigDecimal(exp.getDivisor());
                    break;
                default:
                    inRowMeta.getFieldIndex(exp.getDividend());
                    inRowMeta.getFieldIndex(exp.getDivisor());
            }
            // divisor stays null unless the divisor is a constant, so divisors from fields pass
            // here and are checked in process.
            if (null != divisor && divisor.signum() == 0) {
                throw new DataEngineException(DataEngineErrorCode.FUNC_1002, ResManager.loadKDString("除数不能为0。", "DivMapFunction_3", "epm-epbs-business"));
            }
        }
    }
}
