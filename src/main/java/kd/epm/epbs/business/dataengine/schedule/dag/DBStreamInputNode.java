/*
 * Builds a database read input from a route, table, column list, condition and paging settings.
 * buildAlgoInput fills in defaults, checks that the table exists, derives row metadata from the
 * table's field info, picks an ordering and composes the SQL. With field info it returns one
 * DbInput that reads up to a top count; without it, it returns a DBStreamInput that pages with
 * limit and offset markers. Defaults are written back into the fields, so later calls see them
 * instead of the unset values.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.inputs.DBStreamInput;
import kd.epm.epbs.common.util.epdm.EtlUtil;

public class DBStreamInputNode extends InputNode {

    private static final Log log = LogFactory.getLog(DBStreamInputNode.class);

    /**
     * Filter text with an optional leading WHERE. It must be non-null when buildAlgoInput runs,
     * because it is trimmed before the WHERE check.
     */
    private String condition;

    private Object[] params;

    private String table;

    /**
     * Comma-separated column names, where null or empty means every column of the table. Names are
     * split without trimming, so they must match the field info names exactly to enter rowMeta.
     */
    private String selects = null;

    /**
     * 表字段及排序，为空时按主键升序，没有主键则按fid升序
     */
    private String order;

    /**
     * 每次流式读取的记录数，默认1w
     */
    private int batchSize;


    private String route;

    /**
     * 循环读取到的总页数
     */
    private int totalPage;

    /**
     * 直接指定读取记录数
     */
    private int top;

    @Override
    public Input buildAlgoInput() {

        // For example, an unset batchSize becomes 10000 and an unset top becomes
        // Integer.MAX_VALUE, and both values stay in the fields.
        if(batchSize < 1){
            batchSize = 10000;
        }

        if(top < 1){
            top = Integer.MAX_VALUE;
        }

        DBRoute dbRoute = new DBRoute(route);
        if(!DB.exitsTable(dbRoute,table)){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "数据表%1$s在指定的分库%2$s中不存在。","DBStreamInputNode_2",
                    "epm-epml-business", new Object[0]),table,route)) ;
        }

        /*
          查找表字段信息列表，按selects里的物理字段构建rowMeta
         */
        List<FieldInfo> infoList = DB.getFieldInfo(dbRoute, table);
        Map<String,FieldInfo> fieldInfoMap = new HashMap<>(infoList.size());
        if(!infoList.isEmpty()){
            infoList.forEach(f ->{
                FieldInfo info = fieldInfoMap.put(f.getFieldName(),f);
            });
        }

        boolean dispack = false;
        if(StringUtils.isEmpty(selects)){
            List<String> columnNames = DB.getColumnNames(dbRoute,table);
            for(String col:columnNames){
                if(StringUtils.isEmpty(selects)){
                    selects = col;
                }else{
                    selects = selects +","+col;
                }
            }
        }

        // Only selected names found in the table's field info become fields, typed from their JDBC
        // type. Unmatched names are left out of rowMeta but remain in the select list. An empty
        // field-info map keeps the existing rowMeta and leads to the streaming branch.
        if(!fieldInfoMap.isEmpty()){
            String[] selectFields = selects.split(",");
            List<Field> fields = new ArrayList<>(selectFields.length);
            for (String f :selectFields){
                if(fieldInfoMap.containsKey(f)){
                    FieldInfo fieldInfo = fieldInfoMap.get(f);
                    fields.add( new Field(f, DataType.fromSqlType(fieldInfo.getJDBCDataType())));
                }
            }
            this.rowMeta = new RowMeta(fields.toArray(new Field[0]));
            dispack = true;
        }

        /*
         查找主键字段，如果存在主键，使用 主键 升序对.
         */
        if(StringUtils.isEmpty(order)){
            // Only the first primary key column is used, even when the key has several columns. A
            // table without a primary key is ordered by fid.
            List<String> primaryKeys = DB.getPrimaryKeys(dbRoute,table);
            if(null == primaryKeys || primaryKeys.isEmpty()){
                order = "fid asc ";
            }else{
                order = primaryKeys.get(0) +" asc ";
            }
        }

        int realTop = top;
        // Either totalPage is derived from top, or the read limit is derived from totalPage. With
        // top unset and batchSize 10000, totalPage becomes ceil(2147483647/10000) = 214749 and
        // realTop stays at Integer.MAX_VALUE. With totalPage 5, realTop becomes 50000.
        if(totalPage < 1){
            //如果未指定totalPage，则按top
            totalPage = (int)Math.ceil((double)top/batchSize);
        }else{
            realTop = batchSize*totalPage;
        }

        String sql;
        if(dispack){

            // A condition that starts with WHERE, ignoring case and leading spaces, is appended as
            // is. Any other condition gets a where prepended.
            if(condition.trim().toUpperCase(Locale.ROOT).startsWith("WHERE")){
                sql = "select top "+realTop+",0 "+selects+" from "+table+" "+condition+" order by "+order;
            }else {
                sql = "select top "+realTop+",0 "+selects+" from "+table+" where "+condition+" order by "+order;
            }

            // The value from EtlUtil.hash over the SQL text becomes the first DbInput argument.
            String[] hash = EtlUtil.hash(new String[] {sql});
            return new DbInput(hash[0],route,sql,params,rowMeta);
        }else{
            if(condition.trim().toUpperCase(Locale.ROOT).startsWith("WHERE")){
                // The ${limit} and ${offset} markers stay in the text and are handed to
                // DBStreamInput together with totalPage and batchSize.
                sql = "select top ${limit},${offset} "+selects+" from "+table+" "+condition+" order by "+order;
            }else {
                sql = "select top ${limit},${offset} "+selects+" from "+table+" where "+condition+" order by "+order;
            }

            return new DBStreamInput(route,sql,params,totalPage,batchSize,rowMeta);
        }

    }

    /**
     * Replaces rowMeta with a single string field named DB_ROW. buildAlgoInput keeps this rowMeta
     * when the table yields no field info.
     */
    public RowMeta buildRowMeta() {
        Field[] fields = new Field[1];
        fields[0] = new Field("DB_ROW", DataType.StringType);
        rowMeta = new RowMeta(fields);
        return rowMeta;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getSelects() {
        return selects;
    }

    public void setSelects(String selects) {
        this.selects = selects;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
