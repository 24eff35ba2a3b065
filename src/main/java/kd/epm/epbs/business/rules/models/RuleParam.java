/*
 * Serializable pairing of one dimension id with a list of member ids. The no-argument constructor
 * leaves both null, and the two-argument constructor stores the given list reference rather than a
 * copy.
 */
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;
import java.util.List;

public class RuleParam implements Serializable {

    private static final long serialVersionUID = 302289162684169560L;

    private Long dimId;
    private List<Long> memberIds;

    public RuleParam(){
    }

    public RuleParam(Long dimId, List<Long> memberIds){
        this.dimId = dimId;
        this.memberIds = memberIds;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(List<Long> memberIds) {
        this.memberIds = memberIds;
    }
}
