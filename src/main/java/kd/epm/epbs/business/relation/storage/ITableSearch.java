/*
 * Declares lookups over a stored table, one by column/value pairs and one that applies group and
 * measure filters and returns the matching rows.
 */
package kd.epm.epbs.business.relation.storage;

import java.util.List;

import kd.epm.epbs.business.relation.storage.filter.IColumnFilter;

public interface ITableSearch {

    //这个可以看成是分组维度的数据 |维度数量|语义
    List<List<Object>> search(ColValPairList colValPairList);

    //过滤筛选指定维度和度量 直接返回指定维度和度量的数据
    List<List<Object>> filterData(List<IColumnFilter> groupfilters,List<IColumnFilter> measureFilters);
}
