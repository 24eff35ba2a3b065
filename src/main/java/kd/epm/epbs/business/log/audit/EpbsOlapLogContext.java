/*
 * Adds to EpbsContext a flag telling whether the operation is a search; the no-argument
 * constructor sets a null op key and data, and isSearch false.
 */
package kd.epm.epbs.business.log.audit;

import kd.epm.epbs.common.bean.EpbsContext;

public class EpbsOlapLogContext extends EpbsContext {


    private boolean isSearch;

    public EpbsOlapLogContext(){
        this(null, null, false);
    }

    public EpbsOlapLogContext(String opKey, Object data, boolean isSearch){
        super(opKey, data);
        this.isSearch = isSearch;
    }

    public boolean isSearch() {
        return isSearch;
    }

    public void setSearch(boolean search) {
        isSearch = search;
    }
}
