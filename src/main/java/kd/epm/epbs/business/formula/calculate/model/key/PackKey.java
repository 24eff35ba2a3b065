/*
 * Holds a member list and a dimension list, plus helpers that match candidate member lists against
 * a map whose keys join members with '|'. The check methods accept a case when there are two or
 * three non-null candidate lists, the collected result is a Map, and the lists allow at least
 * 10000 combinations. The result methods filter the candidates by the parts seen at each key
 * position, then try the remaining combinations against the map. Both interface key methods return
 * null here.
 */
package kd.epm.epbs.business.formula.calculate.model.key;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class PackKey implements IPackKey {

    private final static WatchLogger log = EpbsLogFactory.getWatchLogInstance(IPackKey.class);

    private List<String> bcmMems;

    private List<String> bcmDims;

    /**
     * Stores the given lists themselves, not copies, so later changes made by the caller show
     * through.
     */
    public PackKey(List<String> bcmMems, List<String> bcmDims) {
        this.bcmMems = bcmMems;
        this.bcmDims = bcmDims;
    }

    public void setBcmMems(List<String> bcmMems) {
        this.bcmMems = bcmMems;
    }

    /**
     * Returns null for every input; this class builds no key list here.
     */
    @Override
    public List<String> getKey(IFormula formula, Map glDimToBcmDim, HashMultimap glDimBcmMem2GlMems, Table param2BcmDim) {
        return null;
    }

    @Override
    public List<String> getKeyByRes(IFormula formula, Map<String, String> ctx, HashMultimap<String, String> collectResult, Object collects) {
        return null;
    }

    /**
     * Example: map keys "a|x" and "b|y" with candidates [a,c] and [x,y] filter to [a] and [x,y],
     * and only "a|x" is found and returned. An empty map, an emptied filter, or no hit yields the
     * single entry "Not_Found". Relies on checkByRes2 having passed, since it casts collects and
     * reads gls.get(1) unchecked.
     */
    private List<String> getResultByRes2(List<List<String>> gls, Object collects) {
        Map collectsMap = (Map) collects;

        List<String> result = new ArrayList<>(16);
        if (collectsMap.size() == 0) {
            result.add("Not_Found");
        } else {
            Set<String> gs0 = new HashSet<>(16);
            Set<String> gs1 = new HashSet<>(16);
            fillGs(gs0, gs1, null, collectsMap);

            // Filtering each position first shrinks the cross product before any map lookup.
            List<String> glFilter0 = getGlFilter(gls.get(0), gs0);
            if (glFilter0.size() == 0) {
                result.add("Not_Found");
                return result;
            }
            List<String> glFilter1 = getGlFilter(gls.get(1), gs1);
            if (glFilter1.size() == 0) {
                result.add("Not_Found");
                return result;
            }

            // Keys are rebuilt with the same '|' separator that fillGs splits on, so a joined
            // string matches a map key exactly.
            for (int i = 0; i < glFilter0.size(); i++) {
                for (int j = 0; j < glFilter1.size(); j++) {
                    String tempKey = glFilter0.get(i) + "|" + glFilter1.get(j);
                    if (collectsMap.containsKey(tempKey)) {
                        result.add(tempKey);
                    }
                }
            }
            if (result.size() == 0) {
                result.add("Not_Found");
            }
        }

        return result;
    }

    /**
     * Example: sizes 100 and 100 give 10000 and pass; sizes 100 and 99 give 9900 and fail.
     */
    private boolean checkByRes2(List<List<String>> gls, Object collects) {
        if (gls.size() != 2) {
            return false;
        }
        if (!(collects instanceof Map)) {
            return false;
        }
        if (gls.get(0) == null || gls.get(1) == null) {
            return false;
        }
        if (gls.get(0).size() * gls.get(1).size() < 10000) {
            return false;
        }
        return true;
    }

    /**
     * Same matching as getResultByRes2 over three positions, adding a third filter and a third
     * nested loop; any empty filter returns "Not_Found" at once.
     */
    private List<String> getResultByRes3(List<List<String>> gls, Object collects) {
        Map collectsMap = (Map) collects;

        List<String> result = new ArrayList<>(16);
        if (collectsMap.size() == 0) {
            result.add("Not_Found");
        } else {
            Set<String> gs0 = new HashSet<>(16);
            Set<String> gs1 = new HashSet<>(16);
            Set<String> gs2 = new HashSet<>(16);
            fillGs(gs0, gs1, gs2, collectsMap);

            List<String> glFilter0 = getGlFilter(gls.get(0), gs0);
            if (glFilter0.size() == 0) {
                result.add("Not_Found");
                return result;
            }
            List<String> glFilter1 = getGlFilter(gls.get(1), gs1);
            if (glFilter1.size() == 0) {
                result.add("Not_Found");
                return result;
            }
            List<String> glFilter2 = getGlFilter(gls.get(2), gs2);
            if (glFilter2.size() == 0) {
                result.add("Not_Found");
                return result;
            }

            for (int i = 0; i < glFilter0.size(); i++) {
                for (int j = 0; j < glFilter1.size(); j++) {
                    for (int k = 0; k < glFilter2.size(); k++) {
                        String tempKey = glFilter0.get(i) + "|" + glFilter1.get(j) + "|" + glFilter2.get(k);
                        if (collectsMap.containsKey(tempKey)) {
                            result.add(tempKey);
                        }
                    }
                }
            }
            if (result.size() == 0) {
                result.add("Not_Found");
            }
        }

        return result;
    }

    /**
     * Records the first, second and, when gs2 is non-null, third '|'-separated part of each key.
     * Every key must be a String with enough parts, or the cast or array index throws.
     */
    private void fillGs(Set<String> gs0, Set<String> gs1, Set<String> gs2, Map collects) {
        for (Object key : collects.keySet()) {
            String keyStr = (String) key;
            String[] keyArr = keyStr.split("\\|");
            gs0.add(keyArr[0]);
            gs1.add(keyArr[1]);
            if (gs2 != null) {
                gs2.add(keyArr[2]);
            }

        }
    }

    /**
     * Keeps the candidates present in gs, in the candidate list's order and with its duplicates.
     */
    private List<String> getGlFilter(List<String> gl, Set<String> gs) {
        List<String> glFilter = new ArrayList<>(16);
        for (String str : gl) {
            if (gs.contains(str)) {
                glFilter.add(str);
            }
        }
        return glFilter;
    }

    /**
     * Three-list counterpart of checkByRes2; e.g. sizes 20, 20 and 25 give exactly 10000 and pass.
     */
    private boolean checkByRes3(List<List<String>> gls, Object collects) {
        if (gls.size() != 3) {
            return false;
        }
        if (!(collects instanceof Map)) {
            return false;
        }
        if (gls.get(0) == null || gls.get(1) == null || gls.get(2) == null) {
            return false;
        }
        if (gls.get(0).size() * gls.get(1).size() * gls.get(2).size() < 10000) {
            return false;
        }
        return true;
    }

    /**
     * Sizes 3 and 5 plus a null list log "getKey gls size is:3;5;null;".
     */
    private void printLog(List<List<String>> gls) {
        StringBuilder sb = new StringBuilder(16);
        sb.append("getKey gls size is:");
        for (int i = 0; i < gls.size(); i++) {
            sb.append(gls.get(i) == null ? "null" : gls.get(i).size()).append(";");
        }
        log.info(sb.toString());
    }

    public List<String> getBcmMems() {
        return bcmMems;
    }

    public List<String> getBcmDims() {
        return bcmDims;
    }

}
