/*
 * Describes a dimension's selection in a rule, either as an explicit member list or as a named
 * range, optionally within a view.
 */
package kd.epm.epbs.business.rules.support.vo;

import java.util.List;

import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.Pair;

public class RuleDimensionMember {

    private final String dimensionNumber;
    private String viewNumber;

    private List<String> members;
    private boolean isSingleMember;

    private Pair<String, RangeEnum> range;
    private boolean rangeEnable;


    /**
     * members must be non-null. isSingleMember is true only for exactly one member, so ["A"] gives
     * true, while ["A","B"] or an empty list gives false.
     */
    public RuleDimensionMember(String dimensionNumber, String viewNumber, List<String> members) {
        this.dimensionNumber = dimensionNumber;
        this.viewNumber = viewNumber;
        this.members = members;
        this.isSingleMember = members.size() == 1;
    }

    /**
     * Without a view argument, viewNumber stays null.
     */
    public RuleDimensionMember(String dimensionNumber, List<String> members) {
        this.dimensionNumber = dimensionNumber;
        this.members = members;
        this.isSingleMember = members.size() == 1;
    }

    /**
     * Range constructors leave members null and isSingleMember false, and set rangeEnable, so
     * rangeEnable tells which of getRange or getMembers holds a value.
     */
    public RuleDimensionMember(String dimensionNumber, String viewNumber, Pair<String, RangeEnum> range) {
        this.dimensionNumber = dimensionNumber;
        this.viewNumber = viewNumber;
        this.range = range;
        this.rangeEnable = true;
    }

    public RuleDimensionMember(String dimensionNumber, Pair<String, RangeEnum> range) {
        this.dimensionNumber = dimensionNumber;
        this.range = range;
        this.rangeEnable = true;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public List<String> getMembers() {
        return members;
    }

    public boolean isSingleMember() {
        return isSingleMember;
    }

    public Pair<String, RangeEnum> getRange() {
        return range;
    }

    public boolean isRangeEnable() {
        return rangeEnable;
    }
}
