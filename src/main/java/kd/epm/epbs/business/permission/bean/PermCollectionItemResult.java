/*
 * Permission result carrying a collection of DataPermMemItem entries.
 */
package kd.epm.epbs.business.permission.bean;

import java.util.Collection;

import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;

public class PermCollectionItemResult extends AbstractPermResult<Collection<DataPermMemItem>> {


    public PermCollectionItemResult(boolean hasAllPerm, Collection<DataPermMemItem> data) {
        super(hasAllPerm, data);
    }

    public PermCollectionItemResult(Collection<DataPermMemItem> data) {
        super(data);
    }
    /**
     * Unlike BizPermResult, returns the stored collection as is, which is null when the result was
     * built with null.
     */
    public Collection<DataPermMemItem> getCollection(){
        return getData();
    }
}
