/*
 * Calculates a group of collect formulas through handles supplied by the context. Formulas whose
 * text contains @ go one at a time to the collect result handle, while the rest are filtered by
 * the optional check predicate, calculated together, and then passed to the optional stable result
 * handle. A context without a collect result handle is rejected with KDException.
 */
package kd.epm.epbs.business.formula.calculate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.exception.KDException;
import kd.epm.epbs.business.rules.support.formulas.Formula;
import kd.epm.epbs.business.rules.support.formulas.FormulaCalculateFactory;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

public class CollectCalculate extends AbstractCalculate<Formula> {

    /**
     * 执行计算
     * @param formulas 公式集合
     */
    @Override
    protected void execCalculate(List<Formula> formulas) {
        if(_ctx.getCollectResultHandle()!=null){
            List<IFormula> formulaList = new ArrayList<>(16);
            for(Formula formula:formulas){
                if(formula.toString().indexOf("@")!=-1){
                    _ctx.getCollectResultHandle().handle(formula,_ctx);
                }else{
                    formulaList.add(formula);
                }
            }
            if(!formulaList.isEmpty()){
                Predicate checkFormulaHandle = _ctx.getCheckFormulaHandle();
                if (checkFormulaHandle != null) {
                    Iterator<IFormula> iterator = formulaList.iterator();
                    while (iterator.hasNext()) {
                        IFormula formula = iterator.next();
                        // A formula that the predicate accepts is dropped from calculation.
                        if (checkFormulaHandle.test(formula)) {
                            iterator.remove();
                        }
                    }
                }
                // If every remaining formula was filtered out, nothing is calculated and the
                // stable result handle is not called.
                if (formulaList.isEmpty()) {
                    return;
                }
                // One handle, chosen by the first remaining formula's name, calculates the whole
                // list.
                ICalculateHandle<IFormula> calculateHandle = FormulaCalculateFactory.getCalculateHandle(formulaList.get(0).getName());
                calculateHandle.initEvn(_ctx,formulaList);
                calculateHandle.calculate();

                // 数据缓存 - 数据处理
                if(_ctx.getCollectStableResultHandle() != null) {
                    _ctx.getCollectStableResultHandle().handle(formulaList);
                }
            }
        }else{
            throw new KDException("please provide CollectResultHandle implement.");
        }
    }

    @Override
    protected void initFormula() {}
}
