/*
 * Contract for packed keys that build lists of key strings for a formula from dimension mappings,
 * member multimaps, and either a lookup table or collected results.
 */
package kd.epm.epbs.business.formula.calculate.model.key;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.support.formulas.IFormula;

public interface IPackKey {


    /**
     * Object already supplies equals and hashCode, so redeclaring them adds no obligation for
     * implementers.
     */
    boolean equals(Object obj);

    int hashCode();

    List<String> getKey(IFormula formula,
                        Map<String, String> glDimToBcmDim,
                        HashMultimap<String, String> glDimBcmMem2GlMems,
                        Table<String, String, String> table);

    List<String> getKeyByRes(IFormula formula, Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems, Object collects);
}
