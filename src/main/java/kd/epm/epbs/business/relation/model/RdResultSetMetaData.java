/*
 * Maps column names to their positions in a row's value list and resolves names that don't match a
 * stored column exactly, caching each resolved name in the query's field mapping.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;

public class RdResultSetMetaData implements Serializable{

    private static final long serialVersionUID = 4085714416344814115L;
    private List<RdColumn> colMetaDatas = new ArrayList<RdColumn>();
    private Map<String, Integer> snapshot = new HashMap<String, Integer>();
    private RdQueryComInfo queryComInfo;

    public boolean addColumnMeta(String colName) {
        // Recorded before the add, so the snapshot index equals the new column's position; a
        // repeated name keeps both columns but the snapshot points at the later one.
        snapshot.put(colName, colMetaDatas.size());
        return colMetaDatas.add(new RdColumn(colName, colMetaDatas.size()));
    }

    public int getColIndex(String colName) {
        int index;

        index = snapshot.getOrDefault(colName, -1);
        // Fallback chain when the exact name is missing: a previously cached name, else the
        // helper-converted name, else action + "_f" + name in lower case, e.g. action "SUM" and
        // "amt" give "sum_famt". The last candidate tried is cached even when it also misses, and
        // -1 comes back when nothing matches.
        if (index == -1){
            String number;
            if(queryComInfo!=null){
                // Requires the query's field mapping to be non-null.
                if ((number = this.queryComInfo.getFieldMapping().get(colName)) == null){
                    //进行字段名称的转换
                    number = BizModelErInitHelper.convertFieldName(colName);
                    //先按转换后的名称在快照里找,找不到再按分组动作前缀拼出的名称查找
                    index = snapshot.getOrDefault(number, -1);
                    if (index==-1 && queryComInfo.getGroup()!=null) {
                        String fieldAlias = queryComInfo.getGroup().getAction() + "_f" + colName;
                        number = fieldAlias.toLowerCase(Locale.ENGLISH);
                        index = snapshot.getOrDefault(number, -1);
                    }
                    queryComInfo.getFieldMapping().put(colName, number);
                }else {
                    index=snapshot.getOrDefault(number,-1);
                }
            }else {
                index=  snapshot.getOrDefault(BizModelErInitHelper.convertFieldName(colName),-1);
            }

        }
        return index;
    }

    public int getColumCount() {
        return colMetaDatas.size();
    }

    public List<RdColumn> getColMetaDatas() {
        return colMetaDatas;
    }

    public RdQueryComInfo getQueryComInfo() {
        return queryComInfo;
    }

    public void setQueryComInfo(RdQueryComInfo queryComInfo) {
        this.queryComInfo = queryComInfo;
    }

    public void setColMetaDatas(List<RdColumn> colMetaDatas) {
        this.colMetaDatas = colMetaDatas;
    }
}
