/*
 * Adds an except-member list and a field number to RuleDimension. objToString appends each
 * excepted member's string to the parent's string.
 */
package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RuleScopeDim extends RuleDimension {

    @JsonProperty("excepts")
    List<RuleMember> excepts;// 除外

    @JsonProperty("fieldNumber")
    String fieldNumber;// 字段

    public List<RuleMember> getExcepts() {
        // Creating the list on first read and storing it back lets callers add to getExcepts()
        // directly.
        if ( excepts == null ) {
            excepts = new ArrayList<>();
        }
        return excepts;
    }

    public void setExcepts( List<RuleMember> excepts ) {
        this.excepts = excepts;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber( String fieldNumber ) {
        this.fieldNumber = fieldNumber;
    }

    @Override
    public String objToString() {
        // Reads the field directly, so a list that was never created adds nothing and is not
        // allocated here.
        return super.objToString()
                + ( excepts == null ? "" : excepts.stream().map( x -> x.objToString() ).collect( Collectors.joining() ) );

    }
}
