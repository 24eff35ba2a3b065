/*
 * Presents rows from one of several sources through the algo DataSet iteration contract: an
 * in-memory list of Object[] rows, a JDBC ResultSet, another DataSet, an OLAP reader with filters,
 * or a map of keyed segments. The constructor fixes the type, and createIterator uses it to build
 * the matching InnerRowIterator. Map-shaped input rows are turned into arrays in rowMeta field
 * order, with containsKey trying several spellings of each field name. Operations that add rows,
 * reset or clone work only for the LIST type and throw EpbsDBException for the others. realClose
 * clears the in-memory rows and closes every stream resource held.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.env.Environment;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.enums.DataSetTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * 业务数据结果集类
 */
public class BizResultDataSet extends AbstractDataSet implements Serializable {

    private static final Log log = LogFactory.getLog(BizResultDataSet.class);
    private static final long serialVersionUID = 4085714416344814888L;

    /**
     * Rows for the LIST type, each array ordered like the fields of rowMeta; the non-list
     * constructors leave it null.
     */
    private Collection<Object[]> collection;
    /**
     * Used only by the MAP type: each key holds its own rows and RowMeta, filled by putSegment.
     */
    private ConcurrentHashMap<String, Segment> collectionMap;

    /**
     * Output row layout, returned by createTargetRowMeta and used to build every row the iterators
     * hand out.
     */
    private RowMeta rowMeta;
    /**
     * OLAP only: the layout used to read values for filtering, which can hold more fields than
     * rowMeta; it defaults to rowMeta.
     */
    private RowMeta srcRowMeta;
    private RowMetaPlus srcRowMetaPlus;

    /**
     * Underlying cursor of the LIST iterator; it is replaced each time createInnerRowIterator
     * runs.
     */
    private Iterator<Object[]> _iterator;
    /**
     * Set once by the constructor; it picks the iterator kind and decides which mutating methods
     * are allowed.
     */
    private final DataSetTypeEnum type;

    private final String id;

    /**
     * The stream resources from here to srcDataSet stay null unless their constructor sets them,
     * and realClose closes the non-null ones.
     */
    private Connection dbConnection = null;
    private ResultSet rs = null;
    private Statement stmt = null;
    private MDResultSetReader mdRsReader = null;
    private DataSet srcDataSet = null;
    /**
     * True when the DataSet constructor got a null rowMeta, so source rows are passed through
     * untouched.
     */
    private boolean sameRowMeta = false;
    private List<QFilter> filters = null;
    /**
     * For LIST this is created lazily by hasNext, or again by resetIterator.
     */
    private InnerRowIterator iterator;
    /**
     * True when filters is null or empty; it is passed to DataSetRowUtil.filter with every OLAP
     * row.
     */
    private boolean emptyFilter = false;

    /**
     * Pairs one key's rows with the RowMeta that describes them, so that segments in one MAP data
     * set can have different layouts.
     */
    public static class Segment implements Serializable {

        private final RowMeta rowMeta;
        private final Collection<Object[]> collection;

        public Segment(RowMeta rowMeta, Collection<Object[]> collection) {
            this.rowMeta = rowMeta;
            this.collection = collection;
        }

        public RowMeta getRowMeta() {
            return rowMeta;
        }

        public Collection<Object[]> getCollection() {
            return collection;
        }
    }


    /**
     * Keeps the caller's collection reference as is, so rows the caller adds later are also
     * iterated, and realClose clears the caller's collection.
     */
    public BizResultDataSet(Collection<Object[]> collection, RowMeta rowMeta) {
        super( "BizResultDataSet" + ID.genLongId(), (Environment) (Object) Algo.create(BizResultDataSet.class.getName()));
        this.collection = collection;
        this.rowMeta = rowMeta;
        this.type = DataSetTypeEnum.LIST;
        this.id = "kd_epm_" + ID.genLongId();
    }

    /**
     * Each map becomes an array through add; a field with no matching key in a map gets null.
     */
    public BizResultDataSet(RowMeta rowMeta, List<Map<String, Object>> rows) {
        super("BizResultDataSet", (Environment) (Object) Algo.create(BizResultDataSet.class.getName()));
        this.rowMeta = rowMeta;
        this.collection = new ArrayList<>(8);
        this.type = DataSetTypeEnum.LIST;
        this.id = "kd_epm_" + ID.genLongId();
        if (CollectionUtils.isNotEmpty(rows)) {
            addAll(rows);
        }
    }


    /**
     * The layout comes from the first row's keys and value types. A null value there yields
     * AnyType. If rows is null or empty, rowMeta stays unset.
     */
    public BizResultDataSet(List<Map<String, Object>> rows, Map<String, BizDataModelRequest.SelectField> fieldMap) {
        super("BizResultDataSet", (Environment) (Object) Algo.create(BizResultDataSet.class.getName()));
        this.collection = new ArrayList<>(8);
        this.type = DataSetTypeEnum.LIST;
        this.id = "kd_epm_" + ID.genLongId();
        if (null != rows && !rows.isEmpty()) {
            buildRowMetaFrom(rows.get(0), fieldMap);
            addAll(rows);
        }
    }

    /**
     * Rows are read lazily from rs; the statement and connection are kept only so realClose can
     * close them.
     */
    public BizResultDataSet(Connection conn, Statement stmt, ResultSet rs, RowMeta rowMeta) {
        super("BizResultDataSet", (Environment) (Object) Algo.create(BizResultDataSet.class.getName()));
        this.dbConnection = conn;
        this.rs = rs;
        this.stmt = stmt;
        this.rowMeta = rowMeta;
        this.type = DataSetTypeEnum.DB_STREAM;
        this.id = "kd_epm_" + ID.genLongId();
    }

    /**
     * A null rowMeta means the source's own layout; otherwise each source row is remapped to
     * rowMeta by alias or name.
     */
    public BizResultDataSet(DataSet srcDataSet, RowMeta rowMeta) {
        super("BizResultDataSet", (Environment) (Object) Algo.create(BizResultDataSet.class.getName()));
        this.srcDataSet = srcDataSet;
        if (rowMeta == null) {
            this.sameRowMeta = true;
            this.rowMeta = srcDataSet.getRowMeta();
        } else {
            this.rowMeta = rowMeta;
        }
        this.type = DataSetTypeEnum.DATASET;
        this.id = "kd_epm_" + ID.genLongId();
    }

    /**
     * srcRowMetaPlus is built once here from the effective srcRowMeta, so a null srcRowMeta means
     * filtering runs on the output layout.
     */
    public BizResultDataSet(BizModelQueryResultReader reader, RowMeta rowMeta, RowMeta srcRowMeta, List<QFilter> filters) {
        super("BizResultDataSet", (Environment) (Object) Algo.create(BizResultDataSet.class.getName()));
        this.mdRsReader = reader.getReader();
        this.filters = filters;
        this.emptyFilter = null == filters || filters.isEmpty();
        this.rowMeta = rowMeta;
        if (srcRowMeta == null) this.srcRowMeta = rowMeta;
        else this.srcRowMeta = srcRowMeta;
        srcRowMetaPlus = RowMetaPlus.form(this.srcRowMeta);
        this.type = DataSetTypeEnum.OLAP_STREAM;
        this.id = "kd_epm_" + ID.genLongId();
    }


    /**
     * Every row is copied by position into an array sized from the first row's meta, so all rows
     * must share that layout. The first row must be an AbstractRow or the cast fails. An empty
     * list leaves rowMeta null.
     */
    public BizResultDataSet(List<Row> rows) {
        super("BizResultDataSet", (Environment) (Object) Algo.create(BizResultDataSet.class.getName()));
        this.collection = new ArrayList<>(8);
        this.type = DataSetTypeEnum.LIST;
        this.id = "kd_epm_" + ID.genLongId();
        if (CollectionUtils.isNotEmpty(rows)) {
            AbstractRow absRow = (AbstractRow) rows.get(0);
            rowMeta = absRow.getRowMeta();
            int size = rowMeta.getFieldCount();
            for (Row row : rows) {
                Object[] values = new Object[size];
                for (int i = 0; i < size; i++) {
                    values[i] = row.get(i);
                }
                collection.add(values);
            }
        }
    }

    //map类型的初始化
    public BizResultDataSet() {
        // MAP type has no single row list; rows are read per key through
        // createInnerRowIterator(String) after putSegment.
        super("BizResultDataSet", (Environment) (Object) Algo.create(BizResultDataSet.class.getName()));
        this.type = DataSetTypeEnum.MAP;
        this.collectionMap = new ConcurrentHashMap<>(16);
        this.id = "kd_epm_" + ID.genLongId();
    }

    /**
     *  获取业务主键Id的值
     */
    public  Object getPkId(Row row){
        // Returns the value of the first EPDMConstant.PK_KEYS entry found in rowMeta. With no
        // layout or no match, it generates a new id, so repeated calls for one row give different
        // values.
        if(null == rowMeta){
            return ID.genLongId();
        }
        for(String id: EPDMConstant.PK_KEYS){
            int idx = rowMeta.getFieldIndex(id, false);
            if(idx >=0){
                return row.get(idx);
            }
        }
        return ID.genLongId();
    }

    /**
     * Counts all rows held in the list, not the rows already iterated.
     */
    public int getFetchSize() {
        if (type == DataSetTypeEnum.LIST){
            if(collection ==null) return 0;
            return collection.size();}
        throw new EpbsDBException(DataEngineErrorCode.DS_1004,  "No supported for type:" + this.type);
    }

    /**
     * 创建迭代器
     */
    protected InnerRowIterator createIterator() {
        // Dispatch on the fixed type; the default branch serves LIST and stores the new iterator
        // in the field as a side effect.
        switch (this.type) {
            case OLAP_STREAM:
                return createOlapIterator();
            case DB_STREAM:
                return createDbIterator();
            case DATASET:
                return createDataSetIterator();
            case MAP:
                throw new EpbsDBException(DataEngineErrorCode.DS_1004, "Please use the method: createInnerRowIterator(String key) to create the iterator.");
            default:
            createInnerRowIterator();
            return iterator;
        }
    }

    @Override
    public boolean hasNext() {
        // LIST skips the base class iteration and creates its iterator on the first hasNext call.
        if (type == DataSetTypeEnum.LIST) {
            if (null == iterator) {
                this.iterator = createIterator();
            }
            return iterator.hasNext();
        }
        return super.hasNext();
    }

    @Override
    public Row next() {
        if (type == DataSetTypeEnum.LIST) {
            // For LIST the iterator only exists after hasNext has run, so callers must call
            // hasNext before the first next.
            return iterator.next();
        }
        return super.next();
    }

    /**
     * Starts a new pass from the first element of collection; any earlier pass is dropped.
     */
    private void createInnerRowIterator(){
        this._iterator = collection.iterator();
        this.iterator = new InnerRowIterator() {
            @Override
            public boolean _hasNext() {
                return _iterator.hasNext();
            }

            @Override
            public Row _next() {
                Object[] values = _iterator.next();
                // Each array is wrapped with the rowMeta current at call time.
                return RowFactory.createRow(rowMeta, values, false);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
        iterator.setAutoClose(false);
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    public void realClose() {
        // Clears the list before closing streams; because the first constructor keeps the caller's
        // collection, this also empties the caller's rows.
        if (collection != null) collection.clear();

        try {
            // Closed in the order rs, stmt, connection, OLAP reader, source DataSet; close logs
            // each failure and goes on, so one failure does not leave the rest open.
            close(rs, stmt, dbConnection, mdRsReader, srcDataSet);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Only LIST accepts rows; a null or empty map is ignored without error.
     */
    public void add(Map<String, Object> row) {
        if(this.type !=DataSetTypeEnum.LIST){
            throw new EpbsDBException(DataEngineErrorCode.DS_1004,
                            String.format(ResManager.loadKDString("%s类型的BizResultDataSet不支持动态添加行。",
                                            "BizResultDataSet_1", "epm-epbs-business",  new Object[0]),
                                    this.type.name()));
        }
        if (null == row || row.isEmpty()) {
            return;
        }
        // Builds the array in rowMeta field order. For example, fields [number, name] and map
        // {"fnumber": "A"} give ["A", null].
        Object[] objects = new Object[rowMeta.getFieldCount()];
        String key;
        int i = 0;
        for (Field field : rowMeta.getFields()) {
            key = containsKey(row, field);
            if (null != key) {
                objects[i++] = row.get(key);
            } else {
                objects[i++] = null;
            }
        }
        collection.add(objects);
    }

    /**
     * Returns the first spelling present in the map, in this order: exact name, "f" plus lowercase
     * name, alias, uppercase alias, lowercase name, uppercase name. It returns null when none
     * matches. Example: field "Amount" with map key "famount" matches at the second step.
     */
    public String containsKey(Map<String, Object> row, Field field) {
        if (row.containsKey(field.getName())) {
            return field.getName();
        }
        String key = "f" + field.getName().toLowerCase(Locale.ROOT);
        if (row.containsKey(key)) {
            return key;
        }

        if (StringUtils.isNotEmpty(field.getAlias())) {
            if (row.containsKey(field.getAlias())) {
                return field.getAlias();
            }
            key = field.getAlias().toUpperCase(Locale.ROOT);
            if (row.containsKey(key)) {
                return key;
            }
        }
        key = field.getName().toLowerCase(Locale.ROOT);
        if (row.containsKey(key)) {
            return key;
        }
        key = field.getName().toUpperCase(Locale.ROOT);
        if (row.containsKey(key)) {
            return key;
        }
        key = key.toUpperCase(Locale.ROOT);
        if (row.containsKey(key)) {
            return key;
        }
        return null;
    }

    /**
     * The type is checked before anything else, so even an empty list throws for a non-LIST data
     * set; otherwise each map goes through add.
     */
    public final void addAll(List<Map<String, Object>> rows) {
        if (this.type != DataSetTypeEnum.LIST) {
            throw new EpbsDBException(DataEngineErrorCode.DS_1004,
                            String.format(ResManager.loadKDString("%s类型的BizResultDataSet不支持动态添加行。",
                                            "BizResultDataSet_1", "epm-epbs-business",  new Object[0]),
                                    this.type.name()));
        }
        if (null == rows || rows.isEmpty()) {
            return;
        }
        rows.forEach(this::add);
    }

    /**
     * The array is stored without copying or any length check, so the caller must order values as
     * rowMeta's fields; a null or zero-length array is skipped.
     */
    public final void add(Object[] row) {
        if (this.type != DataSetTypeEnum.LIST) {
            throw new EpbsDBException(DataEngineErrorCode.DS_1004,
                            String.format(ResManager.loadKDString("%s类型的BizResultDataSet不支持动态添加行。",
                                            "BizResultDataSet_1", "epm-epbs-business",  new Object[0]),
                                    this.type.name()));
        }
        if (null == row || row.length == 0) {
            return;
        }
        collection.add(row);
    }

    /**
     * Restarts LIST iteration from the first row; the stream and map types throw instead.
     */
    public void resetIterator() {
        if(this.type == DataSetTypeEnum.LIST) {
            createInnerRowIterator();
        } else {
            throw new EpbsDBException(DataEngineErrorCode.DS_1004,
                            String.format(ResManager.loadKDString("%s类型的BizResultDataSet不支持迭代器重置。",
                                            "BizResultDataSet_2", "epm-epbs-business",  new Object[0]),
                                    this.type.name()));
        }
    }

    /**
     * Builds LIST-free rows straight from the ResultSet; each hasNext advances the cursor once.
     */
    private InnerRowIterator createDbIterator() {
        return new InnerRowIterator() {
            @Override
            protected boolean _hasNext() {
                try {
                    // Each call moves the cursor forward, so _next reads the row under the cursor.
                    // A SQLException is logged and rethrown as an EpbsDBException.
                    return rs.next();
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                    throw new EpbsDBException(DataEngineErrorCode.DS_1004, e.getMessage(), e);
                }
            }

            @Override
            protected Row _next() {
                try {
                    // Each field is looked up first as column "f" plus lowercase name, then by
                    // exact name, else it stays null. Example: field "Amount" reads column
                    // "famount" if it exists, otherwise "Amount".
                    int size = rowMeta.getFieldCount();
                    Object[] values = new Object[size];
                    String col;
                    for (int i = 0; i < size; i++) {
                        col = "f" + rowMeta.getField(i).getName().toLowerCase(Locale.ROOT);
                        if (getColumnIndex(col) >= 0) {
                            values[i] = rs.getObject(col);
                        } else if (getColumnIndex(rowMeta.getField(i).getName()) >= 0) {
                            values[i] = rs.getObject(rowMeta.getField(i).getName());
                        } else {
                            values[i] = null;
                        }
                    }
                    return RowFactory.createRow(rowMeta, values, false);
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                    throw new EpbsDBException(DataEngineErrorCode.DS_1004, e.getMessage(), e);
                }
            }

            // findColumn throws for an unknown label; the catch turns that into -1, while found
            // columns are 1-based and so pass the >= 0 test.
            private int getColumnIndex(String col) {
                try {
                    return rs.findColumn(col);
                } catch (Exception e) {
                    return -1;
                }
            }
        };
    }


    /**
     * All the work happens in _hasNext: it advances the reader until a row passes the filters and
     * stores that row's values in the field. _next only wraps them, so each _next relies on the
     * _hasNext call before it.
     */
    private InnerRowIterator createOlapIterator() {
        return new InnerRowIterator() {
            private Object[] values;

            @Override
            protected boolean _hasNext() {
                try {
                    boolean next = mdRsReader.next();
                    while (next) {
                        kd.epm.epbs.business.olap.bean.Row row = mdRsReader.getTransientRow();
                        // Values are read by srcRowMeta names from the transient row; names the
                        // row lacks become null.
                        int size = srcRowMeta.getFieldCount();
                        values = new Object[size];
                        String field;
                        int colIndex;
                        for (int i = 0; i < size; i++) {
                            field = srcRowMeta.getField(i).getName();
                            colIndex = row.getColIndex(field);
                            if (colIndex >= 0) {
                                values[i] = row.getValue(colIndex);
                            } else {
                                values[i] = null;
                            }
                        }
                        // Filtering is judged on the source layout; when the output layout
                        // differs, the values are read again from the same transient row in
                        // rowMeta order.
                        if (DataSetRowUtil.filter(values, filters, srcRowMetaPlus, emptyFilter)) {
                            // 过滤掉不需要显示的列
                            if (!rowMeta.equals(srcRowMeta)) {
                                size = rowMeta.getFieldCount();
                                values = new Object[size];
                                for (int i = 0; i < size; i++) {
                                    field = rowMeta.getField(i).getName();
                                    colIndex = row.getColIndex(field);
                                    if (colIndex >= 0) {
                                        values[i] = row.getValue(colIndex);
                                    } else {
                                        values[i] = null;
                                    }
                                }
                            }
                            // Here next is true: a row passed the filters and its values are ready
                            // for _next.
                            return next;
                        }
                        // A rejected row is skipped by advancing the reader, and the loop tests
                        // the next one.
                        next = mdRsReader.next();
                    }
                    // Reached only when the reader is exhausted, so this returns false.
                    return next;
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new EpbsDBException(DataEngineErrorCode.DS_1004, e.getMessage(), e);
                }
            }

            @Override
            protected Row _next() {
                try {
                    // Uses the values captured by the last successful _hasNext.
                    return DataSetRowUtil.createRow(rowMeta, values);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new EpbsDBException(DataEngineErrorCode.DS_1004, e.getMessage(), e);
                }
            }
        };
    }


    /**
     * Throws at creation when no source DataSet was given.
     */
    private InnerRowIterator createDataSetIterator() {
        if(null == srcDataSet) throw new EpbsDBException(DataEngineErrorCode.DS_1004, "Source DataSet Empty Error.");
        return new InnerRowIterator() {
            @Override
            protected boolean _hasNext() {
                try {
                    return srcDataSet.hasNext();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new EpbsDBException(DataEngineErrorCode.DS_1004, e.getMessage(), e);
                }
            }

            @Override
            protected Row _next() {
                try {
                    // Pass-through: the source Row is returned as is, in the source's own layout.
                    if (sameRowMeta) return srcDataSet.next();
                    Row row = srcDataSet.next();
                    int size = rowMeta.getFieldCount();
                    Object[] values = new Object[size];
                    RowMeta inMeta = srcDataSet.getRowMeta();
                    String field;
                    int idx;
                    for (int i = 0; i < size; i++) {
                        // For each target field, the alias is tried first and then the name, both
                        // through getFieldIndex's spellings; a field missing from the source gets
                        // null.
                        field = rowMeta.getField(i).getAlias();
                        idx = getFieldIndex(inMeta, field);
                        if (idx >= 0) {
                            values[i] = row.get(idx);
                        } else {
                            idx = getFieldIndex(inMeta, rowMeta.getField(i).getName());
                            if (idx >= 0) {
                                values[i] = row.get(idx);
                            } else {
                                values[i] = null;
                            }
                        }
                    }
                    return DataSetRowUtil.createRow(rowMeta, values);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new EpbsDBException(DataEngineErrorCode.DS_1004, e.getMessage(), e);
                }
            }
        };
    }


    /**
     * @param fieldMap  Map<原字段名称, SelectField>   SelectField 为选取字段信息，包含 alias
     */
    private void buildRowMetaFrom(Map<String, Object> row, Map<String, BizDataModelRequest.SelectField> fieldMap) {
        // Makes one Field per map entry in the map's iteration order, which sets the column order.
        // When fieldMap has the key, name and alias come from its SelectField.
        if (null == row || row.isEmpty()) throw new EpbsDBException(DataEngineErrorCode.DS_1004, "Empty row error.");
        Field[] fields = new Field[row.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if(null != fieldMap && null !=fieldMap.get(entry.getKey())){
                fields[i++] = getField(entry.getValue(), fieldMap.get(entry.getKey()).getName(),
                        fieldMap.get(entry.getKey()).getAlias());
            }else{
                fields[i++] = getField(entry.getValue(), entry.getKey());
            }
        }
        rowMeta = new RowMeta(fields);
    }

    /**
     * args[0] is the field name; args[1], when present and non-empty, is the alias, otherwise the
     * alias equals the name. The type comes from the sample value's runtime class. Float maps to
     * BigDecimalType and Short to IntegerType. Character and char[] map to StringType. Byte, the
     * other arrays and collections map to AnyType, and any other class to UnknownType.
     */
    protected Field getField(Object value, String... args) {
        final String key = args[0];
        String alias = key;
        if (args.length > 1 && StringUtils.isNotEmpty(args[1])) {
            alias = args[1];
        }

        // 值为null时使用AnyType
        if (value == null) {
            return new Field(key, alias, DataType.AnyType, false);
        }
        if (value instanceof String) {
            return new Field(key, alias, DataType.StringType, false);
        } else if (value instanceof Integer) {
            return new Field(key, alias, DataType.IntegerType, false);
        } else if (value instanceof Double) {
            return new Field(key, alias, DataType.DoubleType, false);
        } else if (value instanceof Boolean) {
            return new Field(key, alias, DataType.BooleanType, false);
        } else if (value instanceof Long) {
            return new Field(key, alias, DataType.LongType, false);
        } else if (value instanceof Float) {
            return new Field(key, alias, DataType.BigDecimalType, false);
        } else if (value instanceof BigDecimal) {
            return new Field(key, alias, DataType.BigDecimalType, false);
        } else if (value instanceof Character) {
            return new Field(key, alias, DataType.StringType, false);
        } else if (value instanceof Date) {
            // Subclasses of java.util.Date such as java.sql.Timestamp also map to DateType.
            return new Field(key, alias, DataType.DateType, false);
        } else if (value instanceof Byte) {
            return new Field(key, alias, DataType.AnyType, false);
        } else if (value instanceof Short) {
            return new Field(key, alias, DataType.IntegerType, false);
        } else if (value instanceof int[]) {
            return new Field(key, alias, DataType.AnyType, false);
        } else if (value instanceof double[]) {
            return new Field(key, alias, DataType.AnyType, false);
        } else if (value instanceof long[]) {
            return new Field(key, alias, DataType.AnyType, false);
        } else if (value instanceof float[]) {
            return new Field(key, alias, DataType.AnyType, false);
        } else if (value instanceof boolean[]) {
            return new Field(key, alias, DataType.AnyType, false);
        } else if (value instanceof char[]) {
            return new Field(key, alias, DataType.StringType, false);
        } else if (value instanceof byte[]) {
            return new Field(key, alias, DataType.AnyType, false);
        } else if (value instanceof short[]) {
            return new Field(key, alias, DataType.AnyType, false);
        } else if (value instanceof Object[]) {
            return new Field(key, alias, DataType.AnyType, false);
        } else if (value instanceof List) {
            return new Field(key, alias, DataType.AnyType, false);
        } else if (value instanceof Map) {
            return new Field(key, alias, DataType.AnyType, false);
        } else if (value instanceof Set) {
            return new Field(key, alias, DataType.AnyType, false);
        } else {
            return new Field(key, alias, DataType.UnknownType, false);
        }
    }


    /**
     * Closes each non-null resource in argument order, logging failures instead of throwing.
     */
    private void close(AutoCloseable... args) {
        if(null != args) {
            for (AutoCloseable res : args) {
                if (null != res) {
                    try {
                        res.close();
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Tries the name as given, then "f" plus name, then uppercase, then "F" plus uppercase, and
     * returns -1 if none exists. Example: "amount" tries amount, famount, AMOUNT, FAMOUNT.
     */
    protected int getFieldIndex(RowMeta meta, String field) {
        int fieldIndex = meta.getFieldIndex(field, false);
        if (fieldIndex >= 0) {
            return fieldIndex;
        }
        fieldIndex = meta.getFieldIndex("f"+ field, false);
        if (fieldIndex >= 0) {
            return fieldIndex;
        }
        fieldIndex = meta.getFieldIndex(field.toUpperCase(Locale.ROOT), false);
        if (fieldIndex >= 0) {
            return fieldIndex;
        }
        fieldIndex = meta.getFieldIndex("F" + field.toUpperCase(Locale.ROOT), false);
        return fieldIndex;
    }



    /**
     * Returns the live list, not a copy; it is null for every type but LIST.
     */
    public Collection<Object[]> getRows(){
        return this.collection;
    }

    /**
     * Copies the given rows into a new list only when there are some; a null or empty argument
     * keeps the current rows. A running iterator still walks the old list until resetIterator is
     * called.
     */
    public void resetCollection(Collection<Object[]> collection){
        if(CollectionUtils.isNotEmpty(collection)) {
            this.collection = new ArrayList<>();
            this.collection.addAll(collection);
        }
    }


    /**
     *  只有 LIST 类型的 BizResultDataSet 才可以 使用此方法
     */
    public BizResultDataSet deepClone(){
        // Copies only the list of array references, so both data sets share the row arrays
        // themselves and the same rowMeta.
        if (this.type == DataSetTypeEnum.LIST) {
            if(CollectionUtils.isNotEmpty(this.collection)) {
                Collection<Object[]> collection = new ArrayList<>(8);
                collection.addAll(this.collection);
                return new BizResultDataSet(collection, rowMeta);
            }
            return new BizResultDataSet(new ArrayList<>(8), rowMeta);
        }
        throw new EpbsDBException(DataEngineErrorCode.DS_1004, String.format("The Type-%s BizResultDataSet does not support cloning.", this.type.name()));
    }

    /**
     * 创建数据的迭代器, 必须 先使用 putSegment方法 设置分区数据
     */
    public InnerRowIterator  createInnerRowIterator(String key){
        // collectionMap exists only for the MAP type, so other types throw here; an unknown key or
        // a segment with no rows also throws.
        if(null == this.collectionMap ) throw new EpbsDBException(DataEngineErrorCode.DS_1004, "Empty collectionMap Error.");
        Segment segment =  this.collectionMap.get(key);
        if (null == segment) throw new EpbsDBException(DataEngineErrorCode.DS_1004, String.format("The key:%s does not exist.", key));
        Collection<Object[]> objects = segment.getCollection();
        if (null == objects) throw new EpbsDBException(DataEngineErrorCode.DS_1004, String.format("The key:%s does not exist.", key));
        Iterator<Object[]> finalIterator =  objects.iterator();
        // Each call returns an independent pass over the segment, built with that segment's own
        // RowMeta.
        return new InnerRowIterator() {
            @Override
            public boolean _hasNext() {
                return finalIterator.hasNext();
            }

            @Override
            public Row _next() {
                Object[] values = finalIterator.next();
                return RowFactory.createRow(segment.getRowMeta(), values, false);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        } ;
    }

    /**
     * Replaces any segment already stored under the same key; ConcurrentHashMap rejects a null key
     * with a NullPointerException.
     */
    public void putSegment(String key, RowMeta meta, Collection<Object[]> objects){
        if(null == this.collectionMap) throw new EpbsDBException(DataEngineErrorCode.DS_1004, "Empty collectionMap Error.");
        this.collectionMap.put(key, new Segment(meta, objects));
    }

}
