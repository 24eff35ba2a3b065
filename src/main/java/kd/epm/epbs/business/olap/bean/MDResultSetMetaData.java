/*
 * Keeps column names in insertion order, together with a map from name to index, so rows can find
 * a dimension's or measure's position by name. A duplicate name keeps its first index, so the
 * column count can be smaller than the number of names added.
 */
package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 多维结果集的列信息：列按添加顺序编号，从0开始
 */
public class MDResultSetMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<MDColumn> metaDatas = new ArrayList<>(16);

    private HashMap<String, Integer> colIndexes = new HashMap<>(16);

    /**
     * 重复的列名只保留第一次的位置
     */
    public void addColumnMeta(String colName) {
        if (colIndexes.containsKey(colName)) {
            return;
        }
        // The next index is the current size, which keeps indexes contiguous from 0; for example,
        // adding Entity, Year, Entity gives Entity:0 and Year:1.
        int index = metaDatas.size();
        metaDatas.add(new MDColumn(colName, index));
        colIndexes.put(colName, index);
    }

    /**
     * 列不存在返回-1
     */
    public int getColIndex(String colName) {
        Integer index = colIndexes.get(colName);
        // Returning -1 for an unknown name lets callers such as MDDataChecker skip absent
        // dimensions.
        return index == null ? -1 : index;
    }

    public int getColumCount() {
        return metaDatas.size();
    }

    public List<MDColumn> getMetaDatas() {
        return metaDatas;
    }

    @Override
    public String toString() {
        return metaDatas.toString();
    }
}
