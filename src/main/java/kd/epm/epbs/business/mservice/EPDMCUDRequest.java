/*
 * CUD request that identifies its target by a pkey and builds its where clause from a list of
 * EPDMFilter plus an optional extra filter string. It overrides the paging setters so that paging
 * values are not stored.
 */
package kd.epm.epbs.business.mservice;

import java.util.List;

import kd.epm.epbs.common.database.EpdmWhere;

public class  EPDMCUDRequest extends EPDMRequest{

    private String pkey;

    private List<EPDMFilter> filters;

    private String extFilter;

    /**
     * The inherited where(filters) is built first, then buildExtWhere adds the extFilter string to
     * the result.
     */
    public EpdmWhere where(){
        EpdmWhere where = where(filters);
        return buildExtWhere(where, this.extFilter );
    }

    public List<EPDMFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EPDMFilter> filters) {
        this.filters = filters;
    }


    /**
     * 分页信息不做记录
     * @param total
     */
    @Override
    public void setTotal(int total) { }

    /**
     * Like setTotal, these paging setters do nothing, so setting page or lastPage has no effect on
     * this request.
     */
    @Override
    public void setPage(int page) {
    }

    @Override
    public void setLastPage(int lastPage) {
    }

    public String getPkey() {
        return pkey;
    }

    public void setPkey(String pkey) {
        this.pkey = pkey;
    }

    public String getExtFilter() {
        return extFilter;
    }

    public void setExtFilter(String extFilter) {
        this.extFilter = extFilter;
    }
}
