/*
 * Decides whether a row that has been read is kept. For each dimension in the filter map, it runs
 * that dimension's set of lazy member filters against the dimension's member in the row. The
 * readers call isValidated once per row, after filling it.
 */
package kd.epm.epbs.business.olap.bean;

import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.olap.ISqlLazyFilter;

/**
 * 读取多维数据行时的有效性检查：按维度的延迟过滤条件检查行中的成员
 */
public class MDDataChecker {

    // 是否检查父子成员
    private boolean checkPar_Son = true;

    // 维度 -> 延迟过滤条件
    private Map<String, Set<ISqlLazyFilter>> lazyFilters;

    public void setCheckPar_Son(boolean checkPar_Son) {
        this.checkPar_Son = checkPar_Son;
    }

    public void setLazyFilters(Map<String, Set<ISqlLazyFilter>> lazyFilters) {
        this.lazyFilters = lazyFilters;
    }

    /**
     * 行中每个带延迟过滤的维度，其成员要满足该维度的全部条件。行中没有的维度不检查
     */
    public boolean isValidated(String modelNum, Row row) {
        // With no filters at all, every row passes without any column lookups.
        if (lazyFilters == null || lazyFilters.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, Set<ISqlLazyFilter>> entry : lazyFilters.entrySet()) {
            int colIndex = row.getColIndex(entry.getKey());
            // A dimension missing from the row's columns, or one with a null filter set, is
            // skipped rather than rejecting the row.
            if (colIndex < 0 || entry.getValue() == null) {
                continue;
            }
            Object member = row.getValue(colIndex);
            for (ISqlLazyFilter filter : entry.getValue()) {
                // The filters are combined with AND: the first mismatch rejects the row and the
                // remaining filters do not run.
                if (!filter.isMatched(modelNum, member)) {
                    return false;
                }
            }
        }
        return true;
    }
}
