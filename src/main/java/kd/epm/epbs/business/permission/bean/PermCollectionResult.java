/*
 * Permission result carrying a collection of Long ids.
 */
package kd.epm.epbs.business.permission.bean;

import java.util.Collection;

public class PermCollectionResult  extends AbstractPermResult<Collection<Long>>{


    public PermCollectionResult(boolean hasAllPerm, Collection<Long> data) {
        super(hasAllPerm, data);
    }

    public PermCollectionResult(Collection<Long> data) {
        super(data);
    }
    /**
     * Returns the stored collection directly; null is not replaced.
     */
    public Collection<Long> getCollection(){
        return getData();
    }
}
