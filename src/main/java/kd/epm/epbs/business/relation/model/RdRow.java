/*
 * Represents one result row as a list of values whose positions follow the column order of its
 * metadata. Name-based getters and setters turn a column name into an index with the metadata's
 * getColIndex, then read or replace that list element and convert it with the shared
 * type-conversion helpers. The typed adders convert raw input before appending, so values must be
 * added in exactly the metadata's column order. Static factories build rows from maps, plain
 * arrays and algo rows, creating metadata from the source's own field names when none is given.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMGroup;
import kd.epm.epbs.business.relation.IRdQueryService;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.TypeConversionUtils;

public class RdRow implements Serializable {

    protected long pkId;

    protected String spkId;

    /**
     * Values in metadata column order; element i belongs to the column whose index is i.
     */
    protected List<Object> values;

    protected RdResultSetMetaData metaData;

    protected List<String> dyColInfos =new ArrayList<>(32);

    /**
     * 行号信息
     */
    protected int index;

    public List<String> getDyColInfos() {
        return dyColInfos;
    }

    public void setDyColInfos(List<String> dyColInfos) {
        this.dyColInfos = dyColInfos;
    }

    public RdRow() {

    }

    public RdRow(List<Object> values, long pkId) {
        this.values = values;
        this.pkId = pkId;
    }

    public RdRow(RdResultSetMetaData metaData) {
        this.metaData = metaData;
        int count = null != metaData ? metaData.getColumCount() : 0;
        // Only sets capacity; the list starts empty and is filled by addValue, one call per
        // column.
        values = new ArrayList<Object>(count);
    }

    public void setMetaData(RdResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    public boolean addValue(Object val) {
        return values.add(val);
    }

    public String getString(String colName) {
        // An unresolved name makes getColIndex return -1, and getValue turns that into null before
        // conversion.
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToString(obj);
    }

    public Date getDate(String colName) {
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToDate(obj);
    }

    public BigDecimal getBigDecimal(String colName) {
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToBigDecimal(obj);
    }

    public Boolean setBigDecimal(String colName,Object value){
        return setValue(metaData.getColIndex(colName), value);
    }

    public Boolean setValue(String colName,Object value){
        return setValue(metaData.getColIndex(colName), value);
    }

    public Object getOriginalValue(String colName) {
        //存在分组时,入参不一定是简单字段,先换成查询中的字段名
        colName = getSelectFieldName(colName);
        return getValue(metaData.getColIndex(colName));
    }

    /**
     * A null type falls back to the raw value; DATETIME also needs non-null query info for the
     * isTransDate check. Unlike the one-argument overload, names are not alias-mapped before the
     * typed reads, and ENUMTP returns a string rather than the raw value.
     */
    public Object getValueByType(String colName, BizModelErDataTypeEnum type) {
        Object val = null;
        RdQueryComInfo queryComInfo = metaData.getQueryComInfo();
        if (null == type) {
            return getOriginalValue(colName);
        }
        switch (type) {
            case STRING:
                val = getString(colName);
                break;
            case DATETIME:
                val = getDate(colName);
                if (queryComInfo.isTransDate() && null != val) {
                    val = DateTimeUtils.convertToOADate((Date)val);
                }
                break;
            case RATIO:
            case CURRENCY:
            case NUMBER:
                val = getBigDecimal(colName);
                break;
            case ENUMTP:
                val = getString(colName);
                break;
            default:
                break;
        }
        return val;
    }

    public String getSelectFieldName(String colName){
        // Returns the alias when the group's alias map has one for this name; with no query info,
        // no group, no alias map or no entry, the name comes back unchanged.
        if(getMetaData().getQueryComInfo()==null){
            return colName;
        }
        EPDMGroup group = getMetaData().getQueryComInfo().getGroup();
        if(group!=null && group.getAlias()!=null && group.getAlias().get(colName) !=null){
            return group.getAlias().get(colName);
        }
        return colName;
    }

    public Object getValueByType(String colName) {
        Object val = null;
        RdQueryComInfo queryComInfo = metaData.getQueryComInfo();
        //分组时组名不是简单的字段名,取不到对应的类型,直接返回原始值
        BizModelErDataTypeEnum type = null != queryComInfo ? queryComInfo.getFieldType(colName) : null;
        if (null == type) {
            return getOriginalValue(colName);
        }
        // The type is looked up by the name as given, and the value is then read under its alias.
        colName = getSelectFieldName(colName);
        switch (type) {
            case STRING:
                val = getString(colName);
                break;
            case DATETIME:
                val = getDate(colName);
                if (queryComInfo.isTransDate() && null != val) {
                    val = DateTimeUtils.convertToOADate((Date)val);
                }
                break;
            case RATIO:
            case CURRENCY:
            case NUMBER:
                val = getBigDecimal(colName);
                break;
            case ENUMTP:
                //返回枚举的原始值
                val = getOriginalValue(colName);
                break;
            default:
                break;
        }
        return val;
    }

    public boolean addValueByType(Object value, String dataType, Function<Object, Date> dateFormat) {
        // Decimal types become BigDecimal only when the text form parses, e.g. "12.50" is stored
        // as 12.50.
        if (BizModelErDataTypeEnum.isDecimal(dataType) && NumberUtil.isBigDecimal(String.valueOf(value))) {
            addValue(new BigDecimal(String.valueOf(value)));
        } else if (BizModelErDataTypeEnum.DATETIME.getCode().equals(dataType)) {
            addValue(dateFormat.apply(value));
        } else if (BizModelErDataTypeEnum.isDecimal(dataType)) {
            // A decimal value that doesn't parse returns false and appends nothing, so the values
            // added after it would sit one column early unless the caller stops.
            return false;
        } else {
            // String.valueOf turns null into the text "null".
            addValue(String.valueOf(value));
        }
        return true;
    }

    public void addValueByType(BizModelErDataTypeEnum type, Object value) {
        // Each path appends exactly one value, keeping column alignment, unless BigDecimal parsing
        // throws.
        if (null == type || value == null) {
            addValue(value);
            return;
        }
        // 字符串和枚举类型，转为字符串
        if (BizModelErDataTypeEnum.STRING == type || BizModelErDataTypeEnum.ENUMTP == type) {
            addValue(value == null ? null : value.toString());
            return;
        }
        // 如果是数值类型，则需要转换
        if (type.isDigital() && value instanceof  String) {
            // Empty text becomes null; non-numeric text makes the BigDecimal constructor throw
            // NumberFormatException.
            addValue(value != null && !StringUtils.isEmpty(value.toString()) ? new BigDecimal(value.toString()) : null);
            return;
        }
        if (BizModelErDataTypeEnum.DATETIME == type) {
            // 日期类型，需要转换
            if (value instanceof String) {
                Date date = OlapDateUtils.olapDateToDate((String)value);
                // When the OLAP date text can't be converted, the original string falls through
                // and is stored unchanged.
                if (date != null) {
                    addValue(date);
                    return;
                }
            }

        }
        // 其他情况
        addValue(value);
    }

    public Boolean setValueByType(String colName, Object value) {
        Boolean val = false;
        RdQueryComInfo queryComInfo = metaData.getQueryComInfo();
        BizModelErDataTypeEnum type = null != queryComInfo ? queryComInfo.getFieldType(colName) : null;
        if (null == type) {
            return false;
        }
        // Only decimal types other than ratio are written; any other type, or a field without a
        // known type, returns false and leaves the row unchanged.
        if (BizModelErDataTypeEnum.isDecimalNoRatio(type.getCode())) {
            val = setBigDecimal(colName, value);
        }
        return val;
    }

    public Object getValue(int index) {
        // Out-of-range indexes, including -1 for an unknown column, read as null instead of
        // throwing.
        if (index < 0 || index >= values.size()) {
            return null;
        }
        return values.get(index);
    }

    public Boolean setValue(int index, Object value) {
        // Only negative indexes are refused; an index at or beyond the number of values added
        // makes List.set throw IndexOutOfBoundsException, so the value must already be present.
        if (index < 0) {
            return false;
        }
        values.set(index, value);
        return true;
    }

    public long getPkId() {
        return pkId;
    }
    
    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

	public String getSpkId() {
		return spkId;
	}

	public void setSpkId(String spkId) {
		this.spkId = spkId;
	}


	public List<Object> getValues() {
        return values;
    }

    public RdResultSetMetaData getMetaData() {
        return metaData;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public static RdResultSetMetaData buildMetaData(List<String> columns) {
        RdResultSetMetaData metaData = new RdResultSetMetaData();
        setMetaData(metaData,columns);
        return  metaData;
    }

    public static void setMetaData(RdResultSetMetaData metaData, List<String> columns) {
        // Columns are added in list order, so each name's index is its position in columns; null
        // arguments leave the metadata untouched.
        if (null == metaData || null == columns) {
            return;
        }
        columns.forEach(colName -> metaData.addColumnMeta(colName));
    }

    public static RdRow buildRow(Long id,int index) {
        // Builds a row with no metadata; name-based access needs setMetaData first.
        return buildRow(null, id, index);
    }

    public static RdRow buildRow(Long id) {
        return buildRow(id, 0);
    }

    public static RdRow buildRow(RdResultSetMetaData metaData, Long id, int index) {
        RdRow row = new RdRow(metaData);
        row.setPkId(id);
        row.setIndex(index);
        return row;
    }

    public static RdRow buildRow(RdResultSetMetaData rsMetaData, Map<String, Object> map, int index) {
        // Removes the id entry from the caller's map before the columns are derived, so the id
        // never becomes a column and the map is changed for the caller.
        Long id = IDUtils.toLong((Long) (map.remove(IRdQueryService.ID_FIELD)));
        // Without given metadata, columns follow the remaining map's key iteration order.
        RdRow row = new RdRow(rsMetaData != null ? rsMetaData : buildMetaData(map.keySet().stream().collect(Collectors.toList())));
        for (RdColumn edColumn : row.getMetaData().getColMetaDatas()) {
            // Values are looked up by column name, so a column missing from the map gets null.
            row.addValue(map.get(edColumn.getMdName()));
        }
        row.setPkId(id);
        row.setIndex(index);
        return row;
    }
    public static RdRow buildRow(Map<String, Object> map, int index) {
        return buildRow(null, map, index);
    }

    public static RdRow buildRow(Map<String, Object> map) {
        return buildRow(map,0);
    }

    public static RdRow buildRow(RdResultSetMetaData resultSetMetaData,Object[] values) {
        RdRow rdRow = new RdRow(resultSetMetaData);
        // Array elements are appended in order and must already match the metadata's column order.
        Arrays.stream(values).forEach(rdRow::addValue);
        return rdRow;
    }

    /**
     * 值列表为空时视为已删除的行
     */
    public boolean isDelete() {
        return CollectionUtils.isEmpty(values);
    }

    public static Map<String,String> toMap(RdRow rdRow){
        Map<String,String> map=new LinkedHashMap<>();
        rdRow.getMetaData().getColMetaDatas().forEach(column-> {
            // Keys follow column order in a LinkedHashMap; values pass through String.valueOf, so
            // null shows as "null" and a repeated column name keeps the later value.
            String s = map.put(column.getMdName(), String.valueOf(rdRow.getValue(column.getColIndex())));
        });
        return map;
    }

    public static RdRow buildRow(AbstractRow row, RowMeta rowMeta){
        // Column names come from the field names and values are appended in rowMeta's field order,
        // so the two line up by construction.
        RdResultSetMetaData rdResultSetMetaData = buildMetaData(Arrays.asList(rowMeta.getFieldNames()));
        RdRow rdRow = new RdRow(rdResultSetMetaData);
        Arrays.stream(rowMeta.getFields()).forEach(field -> {
            if (DataType.DateType.equals(field.getDataType())) {
                try {
                    // Date fields are parsed; a ParseException still appends null so later columns
                    // stay aligned.
                    rdRow.addValue(OlapDateUtils.getDate(row.get(field.getName())));
                } catch (ParseException e) {
                    rdRow.addValue(null);
                }
            } else {
                rdRow.addValue(row.get(field.getName()));
            }
        });
        return rdRow;
    }

    public static RdRow buildRow(AbstractRow row, RowMeta rowMeta,RdResultSetMetaData rdResultSetMetaData){
        // Uses the given metadata as is; values follow rowMeta's field order, so that metadata
        // must list its columns in the same order.
        RdRow rdRow = new RdRow(rdResultSetMetaData);
        Arrays.stream(rowMeta.getFields()).forEach(field -> {
            if (DataType.DateType.equals(field.getDataType())) {
                try {
                    rdRow.addValue(OlapDateUtils.getDate(row.get(field.getName())));
                } catch (ParseException e) {
                    rdRow.addValue(null);
                }
            } else {
                rdRow.addValue(row.get(field.getName()));
            }
        });
        return rdRow;
    }

}
