/*
 * Base for ordinary formulas keyed by their UUID: fillBack reads the result map with that key and
 * stores what it finds as the value.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.Map;


public abstract class NormalFormula extends Formula {

    @Override
    public void fillBack(Map<String, Object> result) {
        // A key absent from the map gives null, which becomes the value.
        setValue(result.get(getKey()));
    }

    @Override
    public String getKey() {
        return this.getUUID();
    }

}
