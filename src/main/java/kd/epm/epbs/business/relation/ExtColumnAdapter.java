/*
 * Subclass of ColumnAdapter in which every override only delegates to the parent. Classification,
 * name lookup and prefix handling therefore behave exactly as in ColumnAdapter, including the
 * case-insensitive lookup and optional leading "f" removal. Overriding these methods here is the
 * place to change that behaviour for this type.
 */
package kd.epm.epbs.business.relation;

import java.util.List;
import java.util.Set;

import kd.epm.epbs.common.util.Tuple;

public class ExtColumnAdapter extends ColumnAdapter{


    public ExtColumnAdapter(boolean isNeedRemovePrefix_F, Tuple<List<String>,List<String>,List<String>> orginalMetas) {
        super(isNeedRemovePrefix_F,orginalMetas);
    }

    @Override
    public Set<String> getNormalAndExdDimName() {
        return super.getNormalAndExdDimName();
    }

    @Override
    public boolean ContainsInDimFilter(String dimName) {
        return super.ContainsInDimFilter(dimName);
    }

    @Override
    public String getOriginalDimName(String dimName) {
        return super.getOriginalDimName(dimName);
    }

    @Override
    public boolean isNormalDim(String name) {
        return super.isNormalDim(name);
    }

    @Override
    public boolean isExdDim(String name) {
        return super.isExdDim(name);
    }

    @Override
    public boolean isMeasureDim(String name) {
        return super.isMeasureDim(name);
    }



}
