/*
 * Value that reports itself as not existing, whatever object it holds.
 */
package kd.epm.epbs.business.formula.calculate.model.value;

public class NotExistValue extends Value {

    public NotExistValue(Object v){
        super(v);
    }

    @Override
    public boolean isNotExist() {
        return true;
    }
}
