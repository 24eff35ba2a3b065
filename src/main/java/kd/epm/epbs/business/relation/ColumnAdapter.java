/*
 * Classifies column names as normal dimensions, extended dimensions or measures, without regard to
 * case. The three name lists come from the constructor tuple. A name is first normalized by
 * getDimMapKey, which lower-cases it and may strip a leading "f". It is then mapped back to its
 * original spelling through dimName2OriginalMap and tested against the set built from each list.
 */
package kd.epm.epbs.business.relation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.epm.epbs.common.util.Tuple;

public class ColumnAdapter {
    // p1: normal dims, p2: extended dims, p3: measures
    final Tuple<List<String>,List<String>,List<String>> orginalMetas;
    // when set, a leading "f" is stripped from the column name before lookup
    final boolean isNeedRemovePrefix_F;

    /**
     * Maps the lower-case name to the original spelling. When two names from any lists share a
     * lower-case form, the one put later wins, so measures overwrite extended dims, which
     * overwrite normal dims.
     */
    Map<String,String> dimName2OriginalMap  = null;

    private static final String COLUMN_PREFIX = "f";


    Set<String> normalDImSet = null;
    Set<String> exdDimSet = null;

    Set<String> measureSet = null;

    public ColumnAdapter( boolean isNeedRemovePrefix_F,Tuple<List<String>,List<String>,List<String>> orginalMetas){
        this.orginalMetas = orginalMetas;
        this.isNeedRemovePrefix_F = isNeedRemovePrefix_F;
        initData();
    }

    private void initData(){
        dimName2OriginalMap = new HashMap<>();
        orginalMetas.p1.forEach(e->{
            String s = dimName2OriginalMap.put(e.toLowerCase(Locale.ROOT), e);
        });
        orginalMetas.p2.forEach(e->{
            String s = dimName2OriginalMap.put(e.toLowerCase(Locale.ROOT), e);
        });
        orginalMetas.p3.forEach(e->{
            String s = dimName2OriginalMap.put(e.toLowerCase(Locale.ROOT), e);
        });
        normalDImSet = new HashSet<>(orginalMetas.p1);
        exdDimSet = new HashSet<>(orginalMetas.p2);
        measureSet = new HashSet<>(orginalMetas.p3);
    }


    /**
     * For example, "FOrgId" becomes "orgid" with prefix removal and "forgid" without.
     */
    public String getDimMapKey(String dimName){
        dimName = dimName.toLowerCase(Locale.ROOT);
        if(isNeedRemovePrefix_F){
            if(isNeedRemovePrefix_F && dimName.startsWith(COLUMN_PREFIX)){
                dimName = dimName.substring(1);
            }
            return dimName;
        }else{
            return dimName;
        }
    }

    /**
     * Builds a new set on each call, so changing it does not affect the adapter.
     */
    public Set<String> getNormalAndExdDimName(){
        Set<String> dims = new HashSet<>();
        dims.addAll(orginalMetas.p1);
        dims.addAll(orginalMetas.p2);
        return dims;
    }

    public boolean ContainsInDimFilter(String dimName){
        return isNormalDim(dimName) || isExdDim(dimName);
    }

    /**
     * Returns null for a name not found in any of the three lists after normalization.
     */
    public String getOriginalDimName(String dimName){
        return dimName2OriginalMap.get(getDimMapKey(dimName));
    }

    /**
     * A name that does not resolve maps to null, so these checks return false for unknown names.
     */
    public boolean isNormalDim(String name){
        return normalDImSet.contains(getOriginalDimName(name));
    }

    public boolean isExdDim(String name){
        return exdDimSet.contains(getOriginalDimName(name));
    }

    public boolean isMeasureDim(String name){
        return  measureSet.contains(getOriginalDimName(name));
    }

    /**
     * Returns the internal set itself, so changes a caller makes affect later isNormalDim checks.
     */
    public Set<String> getNormalDImSet(){
        return  normalDImSet;
    }

    public Set<String> getExdDimSet(){
        return exdDimSet;
    }

    public Set<String> getMeasureSet(){
        return  measureSet;
    }


}
