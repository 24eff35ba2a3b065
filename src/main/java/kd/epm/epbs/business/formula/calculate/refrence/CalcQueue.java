/*
 * Groups formulas by calculation level and hands them out one level at a time, from the highest
 * level down. A level is held back while any reference formula in it still has referenced cells
 * that are not calculated. currentCalcLevel is shared by getNextCalcFormulas and
 * setCycleRefrenceCalcException, and -1 means the queue is exhausted. setHasCalc stores either the
 * expression's parse exception or the engine's result as the queue's value.
 */
package kd.epm.epbs.business.formula.calculate.refrence;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.IReference;
import kd.epm.epbs.business.rules.support.parse.ExpressStatus;
import kd.epm.epbs.common.util.ToStringHelper;

public class CalcQueue {

    private boolean hasCalc = false;
    private ExpressStatus es;
    private Object value= null;
    private int currentCalcLevel = -1;
    private ICalContext ctx;


    public int getCurrentCalcLevel() {
        return currentCalcLevel;
    }

    /**
     * The reversed comparator makes firstKey the highest level, so levels {0, 2} start at 2.
     */
    private TreeMap<Integer,List<IFormula>> levelSort = new TreeMap<>((Integer f1, Integer f2)->f2-f1);

    public CalcQueue(ExpressStatus es, List<IFormula> formulas, ICalContext ctx){
        this.es = es;
        this.ctx = ctx;
        formulas.forEach(f->{
            List<IFormula> fn =levelSort.computeIfAbsent(f.getCalcLevel(), v->new ArrayList<>(1));
            fn.add(f);
        });
        currentCalcLevel = levelSort .isEmpty() ? -1 :levelSort.firstKey();
    }

    public List<IFormula> getNextCalcFormulas(){
        if(currentCalcLevel == -1){
            return null;
        }
        List<IFormula> formulas = null;
        // Steps down one integer at a time past levels that have no formulas. With levels {2, 0},
        // after level 2 is returned the level becomes 1, which has no entry, so the loop moves on
        // to 0.
        while (currentCalcLevel != -1 && (formulas = levelSort.get(currentCalcLevel)) == null) {
            currentCalcLevel--;
        }
        if(formulas != null) {
            for (IFormula f : formulas) {
                if (IReference.class.isAssignableFrom(f.getClass())
                        && !IReference.class.cast(f).hasCalcAllRefCell(ctx)) {
                    // Returns before the decrement, so the same level is tried again on the next
                    // call.
                    return null;
                }
            }
            currentCalcLevel--;
        }
        return formulas;
    }

    public boolean isHasCalc() {
        return hasCalc;
    }

    public void setHasCalc(boolean hasCalc) {
        this.hasCalc = hasCalc;
        if(es != null) {
            value = es.hasException() ? (Object) es.getException() : ctx.getCalculateService().getCalculateEngine().calculate(es.getParseExpr());
        }
    }

    public Object getValue() {
        return value;
    }

    public void setCycleRefrenceCalcException(Exception e){
        List<IFormula> formulas = null;
        // Every remaining level, from the current one down, gets the exception, and the queue ends
        // at -1.
        while(currentCalcLevel != -1){
            if((formulas=levelSort.get(currentCalcLevel)) != null) {
                formulas.forEach(f->{
                    f.setException(e);
                });
            }
            currentCalcLevel--;
        }
        value = e;
    }

    public ExpressStatus getExpressStatus(){
        return es;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(es) + ToStringHelper.reflectionToString(value);
    }
}
