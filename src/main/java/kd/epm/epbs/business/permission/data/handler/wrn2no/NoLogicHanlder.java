/*
 * Returns the members with no access: the input minus what the read-write handler grants.
 */
package kd.epm.epbs.business.permission.data.handler.wrn2no;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.epm.epbs.business.permission.data.context.IPermContext;

public class NoLogicHanlder extends ReadWriteLogicHanlder {

    @Override
    public Collection<Long> getMemIds(IPermContext _ctx, String dimNum, Collection<Long> membIds) {
        Objects.requireNonNull(membIds);
        Collection<Long> rwIds = super.getMemIds(_ctx, dimNum, membIds);

        // A null read-write result maps to an empty set.
        if (rwIds == null) {
            return Collections.emptySet();
        }

        // An empty read-write result leaves every input member in place.
        if (rwIds.isEmpty()) {
            return membIds;
        }

        // Input {1, 2, 3} with read-write {2} gives {1, 3}; an admin, whose read-write result is
        // the whole input, gets an empty set.
        return membIds.stream().filter(e -> !rwIds.contains(e)).collect(Collectors.toSet());
    }

    @Override
    public Collection<String> getMemNumbers(IPermContext _ctx, String dimNum, Collection<String> memNumbers) {
        Collection<String> rwIds = super.getMemNumbers(_ctx, dimNum, memNumbers);

        if (rwIds == null) {
            return Collections.emptySet();
        }

        if (rwIds.isEmpty()) {
            return memNumbers;
        }

        return memNumbers.stream().filter(e -> !rwIds.contains(e)).collect(Collectors.toSet());
    }
}
