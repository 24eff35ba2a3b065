/*
 * Holds query results as three independent row arrays (the main rows, a second "Hz" array and an
 * "All" array), each walked by its own 1-based cursor where 0 means before the first row and
 * count+1 means after the last. Callers load an array with a setter, build column metadata with a
 * populate or setMetaData call, then step with next, read typed values through the row at the
 * cursor, and rewind with beforeFirst. All three arrays share one metadata object, so each
 * populate call replaces the metadata the others read. Loading the All array also loads it as the
 * main rows, so both cursors then walk the same array.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMGroup;
import kd.epm.epbs.business.relation.exception.RdQueryException;
import kd.epm.epbs.common.util.StringUtils;

public class RdResultSet implements IRdResultSet, Serializable {

    private static final long serialVersionUID = -2184768629612759333L;
    /**
     * Position of the main cursor: 0 before the first row, 1..numRows on element cursorPos-1,
     * numRows+1 after the last. The Hz and All pairs below follow the same scheme for their own
     * arrays.
     */
    private int cursorPos = 0;
    /**
     * Row count the cursor works against; set by setRows and populate and not cleared by close.
     */
    private int numRows = 0;
    private int hzcursorPos=0;
    private int hznumRows=0;
    private int allcursorPos=0;
    private int allnumRows=0;

    private RdRow[] rows;

    private RdRow[] hzRows;

    private RdRow[] allRows;

    private RdResultSetMetaData metaData;
    private EPDMDataResponse.Pager pager;
    protected Map<String, String> fieldMapping = null;

    @Override
    public boolean hasNext() {
        // True only while a row remains ahead: with two rows it holds at positions 0 and 1 and is
        // false at 2, even though position 2 still points at the last row.
        return (cursorPos + 1) > 0 && cursorPos < numRows;
    }

    public boolean hasNextHz(){
        return (hzcursorPos+1) > 0 && hzcursorPos <hznumRows;
    }

    public boolean hasNextAll() {
        return (allcursorPos+1) > 0 && allcursorPos <allnumRows;
    }

    @Override
    public boolean next() {
        // Rejects negative positions and ones beyond numRows+1; at numRows+1 the check passes and
        // internalNext returns false without moving, so calling next again after the end keeps
        // returning false.
        if (cursorPos < 0 || cursorPos > numRows + 1) {
            throw new RdQueryException("Invalid Cursor position");
        }
        return internalNext();
    }

    public boolean nextHz(){
        if (hzcursorPos < 0 || hzcursorPos > hznumRows + 1) {
            throw new RdQueryException("Invalid Cursor position");
        }
        return internalNextHz();
    }

    public boolean nextAll() {
        if (allcursorPos < 0 || allcursorPos > allnumRows + 1) {
            throw new RdQueryException("Invalid Cursor position");
        }
        return internalNextAll();
    }

    private boolean internalNext() {
        boolean flag = false;
        // Advance-then-read: with numRows 2 the calls move 0→1 (true), 1→2 (true), 2→3 (false);
        // once at 3 neither branch runs and the position stays.
        if (cursorPos < numRows) {
            cursorPos++;
            flag = true;
        } else if (cursorPos == numRows) {
            cursorPos++;
            flag = false;
        }
        return flag;
    }

    /**
     * Same stepping as internalNext, applied to the Hz cursor and count.
     */
    private boolean internalNextHz(){
        boolean flag = false;
        if (hzcursorPos < hznumRows) {
            hzcursorPos++;
            flag = true;
        } else if (hzcursorPos == hznumRows) {
            hzcursorPos++;
            flag = false;
        }
        return flag;
    }


    private boolean internalNextAll() {
        boolean flag = false;
        if (allcursorPos < allnumRows) {
            allcursorPos++;
            flag = true;
        } else if (allcursorPos == allnumRows) {
            allcursorPos++;
            flag = false;
        }
        return flag;
    }

    @Override
    public void beforeFirst() {
        // Rewinds only the position; the rows and numRows are kept, so the same rows can be walked
        // again.
        cursorPos = 0;
    }

    public void beforeFirstHz(){
        hzcursorPos = 0;
    }

    public void beforeFirstAll(){
        allcursorPos = 0;
    }

    @Override
    public int getFetchSize() {
        // Counts the array currently held, so it drops to 0 after close although numRows keeps its
        // old value.
        return rows == null ? 0 : rows.length;
    }

    public int getFetchSizeHz() { return  hzRows == null ? 0: hzRows.length;}

    public int getFetchSizeAll() { return  allRows == null ? 0: allRows.length;}

    protected void checkCursor() {
        // Both position tests need at least one row, so with an empty array this check passes and
        // the read goes straight to the array access in getRow.
        if (isAfterLast() || isBeforeFirst()) {
            throw new RdQueryException("Invalid cursor position");
        }
    }

    protected void checkCursorHz(){
        if (isAfterLastHz() || isBeforeFirstHz()) {
            throw new RdQueryException("Invalid cursor position");
        }
    }

    protected void checkCursorAll(){
        if (isAfterLastAll() || isBeforeFirstAll()) {
            throw new RdQueryException("Invalid cursor position");
        }
    }

    private boolean isAfterLast() {
        return cursorPos == numRows + 1 && numRows > 0;
    }

    private boolean isAfterLastHz() {
        return hzcursorPos == hznumRows + 1 && hznumRows > 0;
    }

    private boolean isAfterLastAll() {
        return allcursorPos == allnumRows + 1 && allnumRows > 0;
    }

    private boolean isBeforeFirst() {
        return cursorPos == 0 && numRows > 0;
    }

    private boolean isBeforeFirstHz(){
        return hzcursorPos == 0 && hznumRows >0;
    }

    private boolean  isBeforeFirstAll(){
        return  allcursorPos == 0 && allnumRows >0;
    }

    @Override
    public String getString(String colName) {
        checkCursor();
        // The column name is resolved through the shared metadata's getColIndex, which may
        // translate the name before the lookup.
        return getRow().getString(colName);
    }

    public String getStringHz(String colName){
        checkCursorHz();
        return getRowHz().getString(colName);
    }

    public String getStringAll(String colName){
        checkCursorAll();
        return getRowAll().getString(colName);
    }

    @Override
    public Date getDate(String colName) {
        checkCursor();
        return getRow().getDate(colName);
    }

    public Date getDateHz(String colName){
        checkCursorHz();
        return getRowHz().getDate(colName);
    }

    public Date getDateAll(String colName){
        checkCursorAll();
        return getRowAll().getDate(colName);
    }

    @Override
    public BigDecimal getBigDecimal(String colName) {
        checkCursor();
        return getRow().getBigDecimal(colName);
    }

    public BigDecimal getBigDecimalHz(String colName){
        checkCursorHz();
        return getRowHz().getBigDecimal(colName);
    }

    public BigDecimal getBigDecimalAll(String colName){
        checkCursorAll();
        return getRowAll().getBigDecimal(colName);
    }

    @Override
    public Object getOriginalValue(String colName) {
        checkCursor();
        return getRow().getOriginalValue(colName);
    }

    public Object getOriginalValueHz(String colName){
        checkCursorHz();
        return getRowHz().getOriginalValue(colName);
    }

    public Object getOriginalValueAll(String colName){
        checkCursorAll();
        return getRowAll().getOriginalValue(colName);
    }

    @Override
    public RdRow getRow() {
        // The cursor is 1-based, so position 1 reads element 0; callers are expected to have
        // passed checkCursor first.
        return rows[cursorPos - 1];
    }

    public RdRow getRowHz(){
        return hzRows[hzcursorPos-1];
    }

    public RdRow getRowAll(){
        // Reads through getAllRows(), which returns the All array, so this stays in step with
        // allcursorPos.
        return getAllRows()[allcursorPos-1];
    }

    public RdRow[] getRows() {
        return rows;
    }

    public RdRow[] getHzRows(){
        return hzRows;
    }

    /**
     * Returns the All array.
     */
    public RdRow[] getAllRows() {
        return allRows;
    }


    public void setRows(RdRow[] rows) {
        this.rows = rows;
        // A null array leaves numRows at its previous value.
        if (null != rows) {
            numRows = rows.length;
        }
    }

    public void setRowsHz(RdRow[] rows){
        this.hzRows =rows;
        if(null!=rows){
            hznumRows = rows.length;
        }
    }

    public void setRowsAll(RdRow[] rows) {
        this.allRows = rows;
        if (null != rows) {
            allnumRows = rows.length;
        }
        // Also installs the same array as the main rows, so next/getRow and the All methods read
        // identical data with separate cursors.
        this.setRows(rows);
    }

    public EPDMDataResponse.Pager getPager() {
        return pager;
    }

    public void setPager(EPDMDataResponse.Pager pager) {
        this.pager = pager;
    }

    @Override
    public void close() {
        // Drops only the array; numRows and the cursor keep their values.
        rows = null;
    }

    public void closeHz(){
        hzRows = null;
    }

    public void closeAll() {
        allRows = null;
    }

    @Override
    public RdResultSetMetaData getMetaData() {
        return metaData;
    }

    @Override
    public boolean isEmpty() {
        return rows == null || rows.length == 0;
    }


    public boolean isEmptyHz(){
        return hzRows==null || hzRows.length == 0;
    }

    public boolean isEmptyAll() {
        return allRows==null || allRows.length == 0;
    }

    @Override
    public void populate(RdQueryComInfo queryComInfo) {
        setMetaData(queryComInfo);
        // Recomputes numRows from rows, so setRows must already have supplied a non-null array.
        numRows = rows.length;
    }


    public void populateHz(RdQueryComInfo queryComInfo){
        // Rebuilds the shared metadata, replacing whatever the main or All arrays were using.
        setMetaData(queryComInfo);
        hznumRows = hzRows.length;
    }

    public void populateAll(RdQueryComInfo queryComInfo) {
        setMetaData(queryComInfo);
        allnumRows = allRows.length;
    }

    public void iteratorRows(Consumer<RdRow> consumer){
        // Rewinds before walking so every row is visited in array order whatever the cursor held,
        // and rewinds again after so the cursor is left before the first row; if the consumer
        // throws, the cursor stays on that row.
        beforeFirst();
        while (next()){
            consumer.accept(getRow());
        }
        beforeFirst();
    }

    public void iteratorRowsHz(Consumer<RdRow> consumer){
        beforeFirstHz();
        while (nextHz()){
            consumer.accept(getRowHz());
        }
        beforeFirstHz();
    }

    public void iteratorRowsAll(Consumer<RdRow> consumer){
        beforeFirstAll();
        while (nextAll()){
            consumer.accept(getRowAll());
        }
        beforeFirstAll();
    }

    public void initMetaData(RdResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    public void setMetaData(RdQueryComInfo queryComInfo) {
        setMetaData(queryComInfo.getGroup(), queryComInfo.getSelects());
        // Attached after the two-argument call because that call creates a fresh metadata object.
        metaData.setQueryComInfo(queryComInfo);
    }

    /**
     * 根据行字段和分组信息生成新的元数据信息
     */
    public void setMetaData(EPDMGroup group, List<String> selects) {
        metaData = new RdResultSetMetaData();
        // Without grouping the columns are the select list in order, so each name's column index
        // is its position in that list.
        if (group == null || group.isEmpty()){
            RdRow.setMetaData(metaData,selects);
        } else {
            List<String> fieldList = new ArrayList<>(16);
            // Group columns come first, in the order of the comma-separated field list, followed
            // by one column per aggregated parameter.
            fieldList.addAll(Arrays.asList(group.getFields().split(",")));
            if (StringUtils.isNotEmpty(group.getParam()) && StringUtils.isNotEmpty(group.getAction())){
                String[] split = group.getParam().split(",");
                for (String param : split) {
                    if (null != group.getAlias() && group.getAlias().containsKey(param)){
                        fieldList.add(group.getAlias().get(param));
                    } else {
                        // Unaliased parameters get action + "_" + param in lower case, e.g. action
                        // "SUM" with params "f1,f2" adds "sum_f1" and "sum_f2"; Locale.ENGLISH
                        // keeps the lowering independent of the default locale.
                        String fieldAlias = group.getAction() + "_"+param;
                        fieldList.add(fieldAlias.toLowerCase(Locale.ENGLISH));
                    }
                }
            }
            RdRow.setMetaData(metaData,fieldList);
        }
    }



    public void setMetaData2(RdQueryComInfo queryComInfo){
        metaData = new RdResultSetMetaData();
        List<String> selects = queryComInfo.getSelects();
        // Keeps only the text after the last " AS " of each select, e.g. "sum(a) AS total" becomes
        // "total", and a select without " AS " is kept whole; the match is case-sensitive and
        // grouping is not consulted.
        List<String> formattedSelects = selects.stream()
                .map(f -> {
                    String[] split = f.split(" AS ");
                    return split[split.length-1];
                })
                .collect(Collectors.toList());
        RdRow.setMetaData(metaData,formattedSelects);
        metaData.setQueryComInfo(queryComInfo);
    }

    public Map<String, String> getFieldMapping() {
        return fieldMapping;
    }

    public void setFieldMapping(Map<String, String> fieldMapping) {
        this.fieldMapping = fieldMapping;
    }
}
