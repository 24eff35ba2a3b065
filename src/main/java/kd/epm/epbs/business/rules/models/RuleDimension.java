package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A dimension of a rule scope with the members chosen for it.
 */
public class RuleDimension {
    @JsonProperty("Number")
    String number;
    @JsonProperty("Members")
    List<RuleMember> members;

    public String getNumber() {
        return number;
    }

    public List<RuleMember> getMembers() {
        return members;
    }

    public void setMembers(List<RuleMember> members) {
        this.members = members;
    }

    /**
     * Change signature: the number followed by the members' signatures; null members add "".
     */
    public String objToString() {
        return number + (members == null ? ""
                : members.stream().map(x -> x.objToString()).collect(Collectors.joining()));
    }
}
