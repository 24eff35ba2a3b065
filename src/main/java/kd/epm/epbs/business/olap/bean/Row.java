/*
 * Holds one result row as a value list addressed by column name through MDResultSetMetaData.
 * Dimension values added with addColumnValue are wrapped in MDResultSet.MemberMeta and, when a
 * memberMetaDic is given, interned there so equal members share one object across rows. Measure
 * values are stored as given, and readers unwrap MemberMeta before converting with
 * TypeConversionUtils.
 */
package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epbs.common.util.TypeConversionUtils;

/**
 * <p>
 * 数据行实体
 * </P>
 */
public class Row implements Serializable {

	/**
	 * Position i holds the value for metadata column index i, so callers must add values in column
	 * order.
	 */
	protected List<Object> values = new ArrayList<>();

    /**
     * Empty metadata for the no-argument constructor; name lookups need real metadata set later.
     */
    private MDResultSetMetaData metaData = new MDResultSetMetaData();
    private Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberMetaDic;

    public Row() {
    }

    public Row(MDResultSetMetaData metaData, Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberMetaDic) {
        this.metaData = metaData;
        this.memberMetaDic = memberMetaDic;
    }

    public Row(MDResultSetMetaData metaData) {
        this(metaData, null);
    }

    public boolean addColumnValue(Object val) {
        return values.add(packMemberMeta(val));
    }

    public void replaceColumnValue(int index, Object val) {
        // Wraps like addColumnValue; the index must already exist or List.set throws.
        values.set(index, packMemberMeta(val));
    }

    private MDResultSet.MemberMeta packMemberMeta(Object val) {
        MDResultSet.MemberMeta key = new MDResultSet.MemberMeta(val);
        // computeIfAbsent keeps the first equal key and returns it for later equal ones; without a
        // dictionary each call creates a new wrapper.
        return memberMetaDic != null ? memberMetaDic.computeIfAbsent(key, v -> key) : key;
    }

    public boolean addMeasureValue(Object val) {
        return values.add(val);
    }

    /**
     * Stores the value unwrapped, unlike replaceColumnValue.
     */
    public void replaceMeasureValue(int index, Object val) {
        values.set(index, val);
    }

    public Object getValue(int index) {
        // A negative index gives null instead of an exception; an index at or past the size still
        // throws.
        if (index < 0) {
            return null;
        }
        Object v = values.get(index);
        return v instanceof MDResultSet.MemberMeta ? MDResultSet.MemberMeta.class.cast(v).get() : v;
    }

    public String getString(String colName) {
        // The name is resolved to an index through metaData, and the unwrapped value is converted;
        // the other typed getters follow the same path.
        Object obj = getValue(this.metaData.getColIndex(colName));
        return TypeConversionUtils.objToString(obj);
    }

    public Date getDate(String colName) {
        Object obj = getValue(this.metaData.getColIndex(colName));
        return TypeConversionUtils.objToDate(obj);
    }

    public BigDecimal getBigDecimal(String colName) {
        Object obj = getValue(this.metaData.getColIndex(colName));
        return TypeConversionUtils.objToBigDecimal(obj);
    }

    public int getInt(String colName) {
        Object obj = getValue(this.metaData.getColIndex(colName));
        return TypeConversionUtils.objToInt(obj);
    }

    public Object getOriginalValue(String colName) {
        return getValue(this.metaData.getColIndex(colName));
    }

    public int getColIndex(String colName){
        return this.metaData.getColIndex(colName);
    }


    @Override
    public String toString() {
        // Prints the stored objects as they are, including MemberMeta wrappers.
        return Arrays.toString(values.toArray());
    }

    public List<String> getStrValues(){
        return values.stream().map(s ->{
            // Unwraps each MemberMeta before converting it, so members and measures both come out
            // as plain strings.
            Object data = s instanceof MDResultSet.MemberMeta ? MDResultSet.MemberMeta.class.cast(s).get() : s;
            return TypeConversionUtils.objToString(data);
        }).collect(Collectors.toList());
    }

    public List<Object> getValues() {
        // The live list is returned, not a copy.
        return values;
    }

    public void setValues(List<Object> values) {
        // Replaces the list reference; later add and replace calls change the given list.
        this.values = values;
    }

    public MDResultSetMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MDResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    public Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> getMemberMetaDic() {
        return memberMetaDic;
    }

    public void setMemberMetaDic(Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberMetaDic) {
        this.memberMetaDic = memberMetaDic;
    }
}
