/*
 * Callback taking a batch of formulas; its one method does nothing by default.
 */
package kd.epm.epbs.business.formula.calculate.model;

import java.util.List;

import kd.epm.epbs.business.rules.support.formulas.IFormula;

public interface ICollectStableResultHandle {

    default void handle(List<IFormula> params) {

    }

}
