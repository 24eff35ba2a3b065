/*
 * Writes the rows of a business data model request into the relational table behind an EPDM data
 * model, through plain save, delete, insert and update, a key-replacing full save, and two upsert
 * variants. Each direct operation first resolves the model record (getDataModel), then its data
 * source (getAbsDataSource), then its verified table (getTable), and then reads the table's column
 * list. It then builds either a WHERE clause from filters and row keys (buildCondition) or per-row
 * column maps with system columns filled in (buildInsertParams), and passes the result to a
 * CUDWrapper. saveFull deletes existing records that match the incoming keys and then reinserts;
 * upsert and upsertFull send pages of 2000 rows as JOIN jobs through doUpsert. These methods
 * change the request they are given, replacing its rows and adding filters, so a caller that
 * reuses a request sees those changes.
 */
package kd.epm.epbs.business.mservice.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.outputs.OutputDataSetPrintCallback;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.bean.MDDQueryJobConfig;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.database.PageIterator;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;
import kd.epm.epbs.common.util.epdm.EtlUtil;

public class RDSSaveServiceHelper {
    private static final Log log = LogFactory.getLog(RDSSaveServiceHelper.class);

    /**
     * setDefValue stores this single space in place of a null string value, so string columns
     * written by insert and update never receive null.
     */
    public static final String DEF_DIM_VALUE = " ";

    /**
     * Delegates to the relation save service chosen by the request's rule flag. The returned count
     * is the number of request rows, not the number of records the database reports. A result that
     * is not ok throws inside the try, so the catch below wraps it a second time as SAVE_1000.
     */
    public static int save(BizDataModelCUDRequest request) {
        try {
            RdSaveComInfo rdSaveComInfo = MDDSaveServiceHelper.getSimpleRdSaveComInfo(request);// 构建保存数据集参数

            RdResultSave resultSave = RdServiceFactory.getSaveService(rdSaveComInfo,request.isRule()).saveDataMult(rdSaveComInfo);// 获取保存服务并批量保存数据
            if (!resultSave.isOk()) {
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, resultSave.getMessage());
            }
            return request.getRows().size();// 成功保存后，返回请求中行的总数
        } catch (Exception e) {
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, e.getMessage(), e);// 异常处理
        }
    }
    /**
     * Rows contribute their primary-key values as an IN filter, and explicit filters are added
     * with AND. When neither rows nor filters give a condition, buildCondition returns null and
     * nothing is deleted.
     */
    public static int delete(BizDataModelCUDRequest request) throws SQLException {// 从数据源删除指定的rows或filters。
        if (CollectionUtils.isEmpty(request.getRows()) && CollectionUtils.isEmpty(request.getFilters()))// 检查是否为空
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty Rows&Filters Error.");

        // Starts as true; getDataModel sets it to false when the model exists only in epdm_dm,
        // which makes getTable derive the table through ModelUtils instead of reading the model's
        // table field.
        AtomicBoolean isEPMModel = new AtomicBoolean(true);
        DynamicObject modelObject = getDataModel(request, isEPMModel);// 获取了数据模型

        AbsDataSource ds = getAbsDataSource(modelObject);// 获取了数据源

        String table = getTable(ds, modelObject, isEPMModel.get());// 从数据源中获取表名

        // The live column list is used both to map filter field names onto database columns and to
        // reject row fields that have no matching column.
        List<String> cols = DbMetaDataUtils.columnList(ds, table);// 获取数据列名称
        EpdmWhere where = buildCondition(request, cols);// where条件生成的方法
        if (null == where) return 0;
        CUDWrapper cudWrapper = CUDWrapper.factory(ds);// 实例化数据CUDWrapper

        return cudWrapper.delete(ds, table, where);
    }
    public static int insert(BizDataModelCUDRequest request) throws SQLException {// 处理将数据行插入数据库表
        if (CollectionUtils.isEmpty(request.getRows()))
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty Rows Error.");

        // The same resolution order is required here: the model decides the data source, and both
        // together decide and verify the table.
        AtomicBoolean isEPMModel = new AtomicBoolean(true);// 初始化了一个原子布尔值isEPMModel，初始值为 true。
        DynamicObject modelObject = getDataModel(request, isEPMModel);// 它检索数据模型对象并更新isEPMModel原子变量的值
        AbsDataSource ds = getAbsDataSource(modelObject);// 然后根据数据模型对象的信息获取对应的数据源对象。
        String table = getTable(ds, modelObject, isEPMModel.get());// 此方法获取插入数据的表名。
        List<String> cols = DbMetaDataUtils.columnList(ds, table);// 列名
        // Starts empty; buildInsertParams adds one entry per written column with its name and data
        // type, and CUDWrapper uses these entries to type the values.
        DynamicObjectCollection fields = new DynamicObjectCollection(BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId()).getDynamicObjectType(), null);// 然后创建一个空的fields动态对象集合。
        List<Map<String, Object>> listValues = buildInsertParams(request, cols, fields, false);// 该方法处理数据对象的构建并返回用于插入的参数 listValues。
        // listValues is empty only when no row produced any value, because a row with an unknown
        // column throws instead.
        if (listValues.isEmpty()) return 0;// 如果没有生成参数，意味着没有数据需要插入，直接返回 0。
        CUDWrapper cudWrapper = CUDWrapper.factory(ds);// 然后使用数据源对象 ds 创建了一个数据库工具类 CUDWrapper。
        return cudWrapper.create(ds, table, fields, listValues);// 实现创建功能
    }
    public static int update(BizDataModelCUDRequest request) throws SQLException {// 修改数据库表中的数据
        if (CollectionUtils.isEmpty(request.getRows()) && CollectionUtils.isEmpty(request.getFilters()))
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty Rows&Filters Error.");

        AtomicBoolean isEPMModel = new AtomicBoolean(true);
        DynamicObject modelObject = getDataModel(request, isEPMModel);// 数据模型
        AbsDataSource ds = getAbsDataSource(modelObject);// 返回一个数据源
        String table = getTable(ds, modelObject, isEPMModel.get());// 获取表名
        List<String> cols = DbMetaDataUtils.columnList(ds, table);// 获取列名
        DynamicObjectCollection fields = new DynamicObjectCollection(BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId()).getDynamicObjectType(), null);// 创建一个空的fields动态对象集合
        // Passing true skips creator, create time and id, so existing records keep them while
        // modify time and modifier are refreshed.
        List<Map<String, Object>> listValues = buildInsertParams(request, cols, fields, true);// 此方法处理数据对象的构建并返回用于更新的参数
        if (listValues.isEmpty()) return 0;

        CUDWrapper cudWrapper = CUDWrapper.factory(ds);
        // Without filters, each row map is matched on the request's pk name. With filters,
        // buildCondition also adds the rows' own key values as an IN filter. The resulting single
        // where clause is then applied once for every row map, and the counts the calls return are
        // added together.
        if (CollectionUtils.isEmpty(request.getFilters())) {// 检查筛选器是否为 null 或空。如果是，则执行批量更新操作。
            return cudWrapper.updateBatchByPk(request.getPkName(), ds, table, fields, listValues);
        } else {
            // 否则，构建更新的条件参数 where，并按该条件逐行更新 listValues 中的数据。
            EpdmWhere where = buildCondition(request, cols);
            if (null == where) return 0;
            int count = 0;
            for (Map<String, Object> row : listValues) {
                count += cudWrapper.update(ds, table, fields, row, where);
            }
            return count;
        }
    }
    /**
     * Replaces records by key: it collects key values for every row, deletes all records that
     * match any of those keys, and reinserts only the rows that carry data beyond their key. For a
     * model with no unique checks it falls back to save.
     */
    public static int saveFull(BizDataModelCUDRequest request) { // 保存请求数据到数据库表
        try {
            validityRequest(request); // 校验请求参数

            QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", request.getDataModelId());// 按数据模型过滤字段
            DynamicObjectCollection fields = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),// 查fields表中的数据
                    EpdmDmPresetEnum.get().selectFields(), new QFilter[] {filter});
            if (null == fields || fields.isEmpty())
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty Fields Error.");// 检查 fields 变量是否为 null 或为空。如果是，则抛出自定义异常

            // With no unique-check numbers on the business model, the relation save service
            // handles the whole request, and the delete-then-insert path below never runs.
            if (RelationModelBeanProvider.getUniqueCheckNums(request.getBizModel()).isEmpty()) {
                return save(request);// 没有唯一性校验时直接保存
            }

            // Sets a default key column on the request itself, which later steps and the caller
            // both see.
            if (StringUtils.isEmpty(request.getPkName()))
                request.setPkName("f_sys_primary");// 主键名称为空时，把f_sys_primary赋值给pkname

            // The preset field records decide which columns together form the uniqueness key; the
            // key is complete only when every one of these fields appears in a row.
            Set<String> unique = EtlUtil.getPkFields(fields);// 唯一性校验字段

            int uniqueSize = unique.size();

            Map<String, List<Object>> indexInMap = new HashMap<>();// 创建一个键是字符串而值是对象列表的indexInMap字典
            List<Row> onlyDelList = new ArrayList<>(32); // 用于收集仅通过ID删除的行。
            List<Row> otherlList = new ArrayList<>(32); // 用于收集需要其他操作（例如批量插入）的行。
            for (Row r : request.getRows()) {// 遍历请求对象中的每一行
                AbstractRow row = (AbstractRow)r;

                RowMeta meta = row.getRowMeta();

                // Returns the index of the first PK_KEYS field present in this row's meta, or -1.
                // Each row is checked separately, so rows with different layouts may use different
                // key columns.
                int pkIdx = getPkField(meta);// pkIdx 对应主键字段的索引
                if (pkIdx >= 0) {
                    // Key values are grouped under the lowercased key field name, and each group
                    // later becomes one IN filter for the delete.
                    String k = meta.getFieldName(pkIdx).toLowerCase(Locale.ROOT);// 按主键字段名收集该行的主键值
                    if (!indexInMap.containsKey(k))
                        indexInMap.put(k, new ArrayList<>(32));
                    indexInMap.get(k).add(r.get(pkIdx));
                }

                // A row whose only non-measure dimension value is its key goes to onlyDelList. Its
                // key value is already collected above, so the matching record is deleted and the
                // row is not inserted again.
                if (onlyPkId(request.getBizModel(), row, meta, pkIdx)) { // row是该行的全部上下文，pkIdx是主键字段的索引
                    onlyDelList.add(r);// 判断如果当前行只有id，则把当前行记录在onlyDelList中
                } else {
                    otherlList.add(r);// 否则，将行收集到otherlList中
                    // With an id or fid key, no system key is computed from the unique fields; the
                    // row's own key column value, if present, is the only thing that identifies
                    // it.
                    if ("id".equalsIgnoreCase(request.getPkName()) || "fid".equalsIgnoreCase(request.getPkName()))
                        continue;// 如果主键名称是id或fid则跳过
                    if (!indexInMap.containsKey(request.getPkName())) indexInMap.put(request.getPkName(), new ArrayList<>(32));// 初始化主键名称对应的列表
                    Map<String, Object> rowMap = new HashMap<>(meta.getFieldCount());// 创建一个新的Map对象，容量是当前行的字段数
                    int keyCount = 0; // 做一个计数器
                    for (int i = 0; i < meta.getFieldCount(); i++) {
                        // Each row field is tried first with an f prefix and then bare. For
                        // example, a field named entity counts as a unique field if the set
                        // contains fentity, and otherwise if it contains entity.
                        String fField = "f" + meta.getFieldName(i).toLowerCase(Locale.ROOT);// 字段名转为小写并加上f前缀
                        if (unique.contains(fField)) {
                            rowMap.put(fField, r.get(i)); // 判断是否在unique字段里面出现过，如果是，则把值添加到rowMap字典中
                            keyCount++;// 如果是则加1
                        } else {
                            String field = meta.getFieldName(i).toLowerCase(Locale.ROOT); // 否则用原字段名判断是否在unique里面
                            if (unique.contains(field)) {// 如果在则把字段名装换为小写然后添加到rowMap里面
                                rowMap.put(field, r.get(i));
                                keyCount++;// 计数
                            }
                        }
                    }
                    // For example, with three unique fields and a row that supplies only two,
                    // keyCount is 2, which is less than 3, so the save fails and the message shows
                    // the row's values as JSON.
                    if (keyCount < uniqueSize)// 唯一性校验字段不全时报错
                        throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                                String.format(ResManager.loadKDString("数据集“%s”唯一性校验字段缺失。", "RDSSaveServiceHelper_6", "epm-epbs-business", new Object[0]),
                                        JSON.toJSONString(row.values())));
                    // The key computed from the row's unique values is stored under the pk name
                    // (for example f_sys_primary), so an existing record with the same combination
                    // of unique values is deleted before this row is reinserted.
                    if (!rowMap.isEmpty()) indexInMap.get(request.getPkName()).add(EtlUtil.getSysPrimaryKey(unique, rowMap));
                    /**
                     * 如果 rowMap 映射不为空，则要求使用 EtlUtil.getSysPrimaryKey(unique, rowMap) 生成的系统主键，并将其添加到与请求主键字段（如 f_sys_primary）相对应的 indexInMap 集合中。
                     */
                }
            }
            // From here on the request holds only the rows to reinsert. Delete-only rows stay
            // counted through onlyDelList.
            request.setRows(otherlList);// 只保留需要重新插入的行

            // This map is empty only when no row has a PK_KEYS field and the pk name is id or fid.
            // The rows are then inserted with no delete.
            if (indexInMap.isEmpty()) return insert(request);// 如果indexInMap为空则直接插入

            QFilter qFilter = null;// 此变量将用于根据集合索引和值构建条件。
            // Each key column becomes an IN filter, and the filters are joined with OR, so a
            // record is deleted when any one key matches. For example, {fid:[1,2],
            // f_sys_primary:[k]} gives fid in (1,2) OR f_sys_primary in (k).
            for (Map.Entry<String, List<Object>> entry : indexInMap.entrySet()) {// 遍历indexInMap构建删除条件
                if (null == qFilter) {
                    qFilter = new QFilter(entry.getKey(), "in", entry.getValue());// 变为空创建新的 QFilter 实例。QFilter构造函数接受字段名称、操作员（本例中为“in”）和值列表。
                } else {
                    qFilter.or(new QFilter(entry.getKey(), "in", entry.getValue()));// qFilter 不是 null 就执行
                }
            }

            // A separate request carries only the key filter and no rows, so delete builds its
            // condition from that filter alone.
            BizDataModelCUDRequest deleteRequest = new BizDataModelCUDRequest(request.getModelId(), request.getBizModelId());
            deleteRequest.setFilters(Collections.singletonList(qFilter));
            deleteRequest.setDataModelId(request.getDataModelId());
            // Delete and insert run inside one TXUtils.requiresNew callback. Insert is skipped
            // when every row was delete-only, and an SQLException is wrapped as SAVE_1000.
            TXUtils.requiresNew(tx -> {
                try {
                    delete(deleteRequest); // 删除数据
                    if (!request.getRows().isEmpty()) {
                        insert(request);
                    }
                } catch (SQLException e) {
                    throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, e.getMessage(), e);
                }
            });

            // Counts every input row, both reinserted and delete-only; it is not the number of
            // records the database affected.
            return otherlList.size() + onlyDelList.size();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // An EpbsDBException is rethrown unchanged so its error code survives; any other
            // exception is wrapped as SAVE_1000.
            if (e instanceof EpbsDBException)
                throw (EpbsDBException)e;
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, e.getMessage(), e);
        }
    }
    // 判断只有id字段有值
    public static boolean onlyPkId(BizModelBean bizModelBean, Row row, RowMeta meta, int pkIdx) {
        // Returns true only when the key index is valid and no other field that the business model
        // knows as a non-measure dimension has a non-null value. Measure fields and fields unknown
        // to the model are ignored. For example, a row holding id=5 and amount=10, where amount is
        // a measure, returns true. It returns false when the row has no key field.
        if (pkIdx >= 0) {
            boolean flag = true;
            for (int i = 0; i < meta.getFieldCount(); i++) {
                if (i != pkIdx) {
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(meta.getFieldName(i));
                    if (null != bizModelDim && bizModelDim.getMdDimType() != MDDimTypeEnum.MEASURE &&
                            (null != row.get(i) || "NULL".equals(row.get(i)))) {// 循环遍历该行中的所有字段。如果某个字段是除主键字段之外的字段，检查其对应的维度类型 
                        flag = false;// 如果找到另一个非空字段，则该函数返回 false，表示该行包含不仅仅是主键值的数据。
                        return flag;
                    }
                }
            }
            return flag;
        }
        return false;
    }

    /**
     * 保存并校验唯一性
     */
    public static int upsertFull(BizDataModelCUDRequest request) {
        // Rows are grouped by the set of measure fields they carry, and the non-measure dimensions
        // are passed as key columns. The upsert job can then match records on dimensions and write
        // only the measures present in each group. A row with no measure field joins no group and
        // is neither written nor counted.
        try {
            validityRequest(request);

            AtomicBoolean isEPMModel = new AtomicBoolean(true);
            DynamicObject modelObject = getDataModel(request, isEPMModel);
            AbsDataSource ds = getAbsDataSource(modelObject);
            String table = getTable(ds, modelObject, isEPMModel.get());
            List<String> cols = DbMetaDataUtils.columnList(ds, table);

            // Loads the preset field records of the data model, keyed by field name. doUpsert uses
            // them to resolve row field names and to find fields flagged as unique.
            Map<String, DynamicObject> fieldMap = getFieldMap(request);

            BizModelBean bizModel = request.getBizModel();
            if (null == bizModel) throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, "Empty BizModel Error.");
            Map<String, IBizModelDim> bizModelDimMap = bizModel.getBizModelDimMap();

            // This set is shared across all rows. It collects the name of every non-measure
            // dimension found in any row, and every group then uses the same set as its key
            // columns.
            Set<String> dims = new HashSet<>(bizModelDimMap.size());
            Map<String, List<Row>> groupMapRow = new HashMap<>(32);
            for (Row row : request.getRows()) {
                AbstractRow absRow = (AbstractRow)row;
                RowMeta meta = absRow.getRowMeta();
                // The key lists the measure names in the iteration order of bizModelDimMap, so
                // rows carrying the same measures get the same key; for example amount and qty
                // give "amount,qty,".
                StringBuilder rowKeyBuild = new StringBuilder(); // 该行包含的所有度量字段名字
                for (Map.Entry<String, IBizModelDim> entry : bizModelDimMap.entrySet()) {
                    if (entry.getValue().getMdDimType() == MDDimTypeEnum.MEASURE) {
                        if (meta.getFieldIndex(entry.getKey(), false) >= 0) {
                            rowKeyBuild.append(entry.getKey()).append(",");
                        }
                    } else {
                        int dimIdx = meta.getFieldIndex(entry.getKey(), false);
                        if (dimIdx >= 0) dims.add(meta.getField(dimIdx).getName());
                    }
                }
                if (rowKeyBuild.length() > 0) {
                    String rowKey = rowKeyBuild.toString();
                    if (!groupMapRow.containsKey(rowKey)) groupMapRow.put(rowKey, new ArrayList<>(128));
                    groupMapRow.get(rowKey).add(row);
                }
            }

            int count = 0;
            for (Map.Entry<String, List<Row>> entry : groupMapRow.entrySet()) {
                // Each group is cut into pages of at most 2000 rows, and each page becomes its own
                // where clause and JOIN job.
                PageIterator<Row> iterator = new PageIterator<>(entry.getValue(), 2000);
                while (iterator.hasNext()) { // 将数据分割成2000分1块，并依次进行处理，处理的方法是doUpsert
                    count += doUpsert(iterator.next(), fieldMap, request, table, ds, cols, dims);
                }
            }
            return count;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (e instanceof EpbsDBException)
                throw (EpbsDBException)e;
            // Other exceptions are wrapped as UPSERT_1000 with the message only; the original
            // exception is not attached as the cause.
            throw new EpbsDBException(DataEngineErrorCode.UPSERT_1000, e.getMessage());
        }
    }

    /**
     * Same flow as upsertFull but without grouping by measures. Because keys is null, only the
     * fields whose preset isunique flag passes the D.x check become key columns.
     */
    public static int upsert(BizDataModelCUDRequest request) {
        try {
            validityRequest(request);

            AtomicBoolean isEPMModel = new AtomicBoolean(true);
            DynamicObject modelObject = getDataModel(request, isEPMModel);
            AbsDataSource ds = getAbsDataSource(modelObject);
            String table = getTable(ds, modelObject, isEPMModel.get());
            List<String> cols = DbMetaDataUtils.columnList(ds, table);

            Map<String, DynamicObject> fieldMap = getFieldMap(request);

            int count = 0;

            PageIterator<Row> iterator = new PageIterator<>(request.getRows(), 2000);
            while (iterator.hasNext()) {
                count += doUpsert(iterator.next(), fieldMap, request, table, ds, cols, null);
            }
            return count;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (e instanceof EpbsDBException)
                throw (EpbsDBException)e;
            throw new EpbsDBException(DataEngineErrorCode.UPSERT_1000, e.getMessage());
        }
    }

    /**
     * When two preset records share a field name, the later one replaces the earlier in the map.
     * An empty result throws UPSERT_1003, because without it no row field could be resolved.
     */
    private static Map<String, DynamicObject> getFieldMap(BizDataModelCUDRequest request) {
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", request.getDataModelId());
        DynamicObjectCollection objects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
                EpdmDmPresetEnum.get().selectFields(), new QFilter[] {filter});
        if (null == objects || objects.isEmpty())
            throw new EpbsDBException(DataEngineErrorCode.UPSERT_1003, ResManager.loadKDString("模型字段信息不存在。", "RDSSaveServiceHelper_3",
                    "epm-epbs-business", new Object[0]));

        Map<String, DynamicObject> fieldMap = new HashMap<>(objects.size());
        objects.forEach(dy -> {
            DynamicObject object = fieldMap.put(dy.getString(EpdmDmPresetEnum.field.s()), dy);
        });
        return fieldMap;
    }

    /**
     * Renames each row's fields to their preset names and collects the distinct values of the key
     * columns. It builds an AND-joined IN condition from those values, describes the upsert as an
     * MDD query job, and runs it as a JOIN job with the rows as input. It returns the number of
     * rows submitted.
     */
    private static int doUpsert(List<Row> rowList,
            Map<String, DynamicObject> fieldMap,
            BizDataModelCUDRequest request,
            String table,
            AbsDataSource ds,
            List<String> cols, Set<String> keys) {
        // Maps each key column to the distinct values seen in this page; these sets become the IN
        // lists of the where clause.
        Map<String, Set<Object>> keyMembers = new HashMap<>(16);

        RowMeta rowMeta = null;
        Field[] fields = null;
        List<Row> rows = new ArrayList<>(16);
        boolean hasKeys = null != keys && !keys.isEmpty();

        for (Row row : rowList) {
            AbstractRow absRow = (AbstractRow)row;
            RowMeta meta = absRow.getRowMeta();
            // The field array and rowMeta are built from the first row only. Later rows are
            // rebuilt with that same meta, so every row in a page is assumed to share the first
            // row's field layout.
            if (null == rowMeta) fields = new Field[meta.getFieldCount()];
            for (int i = 0; i < meta.getFieldCount(); i++) {
                String name = meta.getFieldName(i).toLowerCase(Locale.ROOT);
                String fName = "f" + name;
                DynamicObject field;
                // The f-prefixed preset name wins when it exists, and that prefixed name becomes
                // the output field name; for example, amount becomes famount.
                if (fieldMap.containsKey(fName)) {
                    field = fieldMap.get(fName);
                    name = fName;
                } else {
                    field = fieldMap.get(name);
                }
                // Any row field without a preset record stops the whole upsert, before any job is
                // submitted.
                if (null == field)
                    throw new EpbsDBException(DataEngineErrorCode.UPSERT_1003,
                            String.format(ResManager.loadKDString("UPSERT数据集中“%s”不是有效的字段。", "RDSSaveServiceHelper_4",
                                    "epm-epbs-business", new Object[0]), name));
                if (null == rowMeta) fields[i] = new Field(name, meta.getDataType(i));

                // A column is a key when the caller passed it in keys (the dimensions from
                // upsertFull), or when its preset isunique flag passes the D.x check.
                if ((hasKeys && keys.contains(name)) || D.x(field.getString(EpdmDmPresetEnum.isunique.s()))) {
                    if (!keyMembers.containsKey(name)) keyMembers.put(name, new HashSet<>(8));
                    keyMembers.get(name).add(row.get(i));
                }
            }
            if (null == rowMeta) rowMeta = new RowMeta(fields);
            // Rebuilds the row with the renamed meta so the job sees the preset field names and
            // not the caller's names.
            rows.add(DataSetRowUtil.createRow(rowMeta, absRow.values()));
        }

        // Without at least one key column the job would have no condition for matching existing
        // records, so the page is rejected.
        if (keyMembers.isEmpty())
            throw new EpbsDBException(DataEngineErrorCode.UPSERT_1003, ResManager.loadKDString("UPSERT数据集中不存在主键字段。",
                    "RDSSaveServiceHelper_5", "epm-epbs-business", new Object[0]));

        List<QFilter> filters = new ArrayList<>(8);
        keyMembers.forEach((k, v) -> {
            filters.add(new QFilter(k, "in", v));
        });

        List<Object> params = new ArrayList<>(8);
        StringBuilder condition = new StringBuilder();
        int size = filters.size();
        // Only the first condition is wrapped in parentheses, and only when there are several. For
        // two key columns a and b the result is "WHERE (<a filter>) AND <b filter>", with
        // placeholder values appended to params in the same order.
        for (QFilter f : filters) {
            if (condition.length() == 0) {
                if (size > 1) {
                    condition.append("WHERE (").append(QFilterUtil.toString(true, f, params)).append(")");
                } else {
                    condition.append("WHERE ").append(QFilterUtil.toString(true, f, params));
                }
            } else {
                condition.append(" AND ").append(QFilterUtil.toString(true, f, params));
            }
        }
        EpdmWhere where = new EpdmWhere(condition.toString(), params.toArray(new Object[0]));

        MDDQueryJobConfig jobConfig = new MDDQueryJobConfig();

        // Both trace labels fall back to "unknown": the task comes from the custom param "task",
        // and the source type from the trace info id.
        String taskNumber = "unknown";
        if (null != request.getCustomParam() && request.getCustomParam().containsKey("task")) {
            taskNumber = request.getCustomParam().get("task").toString();
        }
        String sourcetype = "unknown";
        if (null != request.getTraceInfo() && request.getTraceInfo().getId() != null) {
            sourcetype = request.getTraceInfo().getId().toString();
        }
        // The job receives everything it needs to match and write records: target table, key
        // condition, route key, the renamed row meta, the key column names, the system primary-key
        // column and the table's columns.
        jobConfig.buildUpsert(taskNumber,
                request.getDataModelId(),
                sourcetype,
                table,
                where,
                ds.dbRoute().getRouteKey(),
                rowMeta,
                keyMembers.keySet(),
                ds.getSYS_PK_NAME(),
                cols);

        // The job config goes through JSON into a DAG forest, the rows are supplied under
        // ROW_INPUT_KEY, and only the forest's top is submitted. The log records the elapsed
        // milliseconds.
        long t = System.currentTimeMillis();
        String json = JSON.toJSONString(jobConfig);
        JobWrapper jobWrapper = JobWrapperFactory.factory(JobTypeEnum.JOIN);
        DAGForest dagForest = new DAGForest();
        jobWrapper.treePlanting(dagForest, json, new FuncEnv(FuncEnv.ROW_INPUT_KEY, rows, DataType.AnyType));
        jobWrapper.submit(dagForest.getTop(), new OutputDataSetPrintCallback(false, null));
        log.info("==================AlgoX use time [" + (System.currentTimeMillis() - t) + "]====================");
        return rows.size();
    }

    /**
     * Tries PK_KEYS in order and stops at the first name found in the meta, so key names earlier
     * in PK_KEYS take precedence; it returns -1 when none is present.
     */
    private static int getPkField(RowMeta rowMeta) {
        int idx = -1;
        for (String pk : EPDMConstant.PK_KEYS) {
            idx = rowMeta.getFieldIndex(pk, false);
            if (idx >= 0) break;
        }
        return idx;
    }

    /**
     * The business model's data model id takes precedence over the request's. The EPDM data model
     * form is searched first; if that finds nothing, epdm_dm is queried without the table field
     * and the flag is set to false. If neither query finds the model, a SAVE_1000 error names the
     * id.
     */
    private static DynamicObject getDataModel(BizDataModelCUDRequest request, AtomicBoolean isEPMModel) {
        Long dataModel = request.getDataModelId();
        if (null != request.getBizModel()) dataModel = request.getBizModel().getDataModelId();
        QFilter qFilter = new QFilter("id", "=", dataModel);
        DynamicObject modelObject =
                QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number,table,type", new QFilter[] {qFilter});
        if (null == modelObject) {
            modelObject =
                    QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[] {qFilter});
            isEPMModel.set(false);
        }
        if (modelObject == null)
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                    String.format(ResManager.loadKDString("不存在ID为%1$s的数据模型。", "BizModelQueryServiceHelper_3",
                            "epm-epbs-business", new Object[0]), dataModel));
        return modelObject;
    }

    /**
     * The database link is looked up from the model id and combined with the current route key. A
     * null data source is reported with the link configuration's name and number.
     */
    private static AbsDataSource getAbsDataSource(DynamicObject modelObject) {
        String linkNumber = EPDMConstant.getDatabaseLink(modelObject.getLong("id"));
        String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
        DynamicObject cfg = EPDMConstant.getLink(linkNumber, true, true);
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        if (null == ds)
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                    String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "BizModelQueryServiceHelper_4",
                            "epm-epbs-business", new Object[0]), cfg.get("name"), cfg.get("number")));
        return ds;
    }
    // 获取模型表
    private static String getTable(AbsDataSource ds, DynamicObject modelObject, boolean isEPMModel)
            throws SQLException {
        // The table name is normalized with DbQueryUtils.lowTable before the existence check, so
        // every later column lookup and statement uses the normalized name.
        String table;
        if (isEPMModel) {
            table = EpdmDatamodelEnum.table.getString(modelObject);
        } else {
            table = ModelUtils.getTableFormModel(modelObject, ds);
        }
        table = DbQueryUtils.lowTable(table);
        if (!ds.tableExists(table, null))
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                    String.format(ResManager.loadKDString("“%s”表/视图在当前连接配置中不存在。", "BizModelQueryServiceHelper_5",
                            "epm-epbs-business", new Object[0]), table));
        return table;
    }

    /**
     * Builds the WHERE clause and its parameters from the request's filters plus an IN filter on
     * the rows' key values. The filter list is created when absent and extended in place, so
     * calling this twice on one request adds the key filter twice.
     */
    private static EpdmWhere buildCondition(BizDataModelCUDRequest request, List<String> cols) {

        if (null == request.getFilters()) request.setFilters(new ArrayList<>(4));
        if (CollectionUtils.isNotEmpty(request.getRows())) {// 如果 request.getRows() 不为空，它会尝试检索行的主键字段信息，并将获取的主键值封装到request.getFilters()返回的过滤器集合中。
            // pkField 是从 request 获取的数据行中的主键字段。它是 kd.bos.algo.Field 类型的引用，变量 pkIdx 是主键字段在数据集中的索引。
            // row是 request.getRows() 返回的行集合中的一个元素 行来自kd.bos.algo.Row并表示数据集中的单个行。它包含字段、值和其他元数据。
            // 获取主键字段的索引，并获得当前行的主键字段的字段值。
            int pkIdx = -1;
            Field pkField = null;
            List<Object> inValues = new ArrayList<>(8);// 创建了一个名为 inValues 的新列表，用于存储主键字段的所有找到的值。
            for (Row row : request.getRows()) {
                // The key column is found from the first row and then used for every row. If the
                // first row has no key field, the search is repeated on the following rows until
                // one has it, and key values are collected only from that row on.
                if (-1 == pkIdx) {
                    PersistedArrayRow persistedArrayRow = (PersistedArrayRow)row;
                    RowMeta rowMeta = persistedArrayRow.getRowMeta();
                    pkIdx = getPkField(rowMeta);
                    if (pkIdx >= 0) pkField = rowMeta.getField(pkIdx);
                }
                if (pkIdx >= 0) inValues.add(row.get(pkIdx));
            }
            // 如果找到了主键字段，则把主键值作为 in 条件加入 request.getFilters()。
            if (null != pkField)
                request.getFilters().add(new QFilter(pkField.getName(), "in", inValues));
        }

        // Null here tells delete and update that there is nothing to match, and they return 0
        // instead of running an unrestricted statement.
        if (CollectionUtils.isEmpty(request.getFilters())) return null;// 这检查 request.getFilters() 返回的过滤器是为 null 还是为空
        // condition 是一个 StringBuilder ，用于通过附加过滤器条件来动态构建 SQL 查询的条件部分。
        // linkedParams 是一个对象列表，用于跟踪与查询条件和参数关联的值，并提供安全的查询执行。
        StringBuilder condition = new StringBuilder();
        List<Object> linkedParams = new LinkedList<Object>();// 存放所有过滤条件的参数
        // Filter field names are mapped onto the live table columns before they are turned into
        // SQL.
        QFilterUtil.toDbQFilters(request.getFilters(), cols);

        for (QFilter filter : request.getFilters()) {// 遍历请求中的过滤器，调用 QFilterUtil.toString 将每个过滤器转换为 SQL 条件字符串，然后使用 StringBuilder 构建最终的查询条件。
            String cc = QFilterUtil.toString(true, filter, linkedParams);// 此方法的实现旨在将 QFilter 对象转换为 SQL 兼容的字符串片段，并可能填充 linkedParams 列表，具体取决于特定的 QFilter 条件。
            // The first filter is appended bare and each later one in parentheses; for example,
            // filters x and y give " WHERE x AND (y)".
            if (condition.length() == 0) {
                condition.append(" WHERE ").append(cc);
            } else {
                condition.append(" AND (").append(cc).append(")");
            }
        }

        // params stays null when no filter produced a placeholder value.
        Object[] params = null;// 如果 linkedParams 包含任何过滤器参数，则为 EpdmWhere 对象创建 params 数组。
        if (!linkedParams.isEmpty()) {
            params = new Object[linkedParams.size()];
            int i = 0;
            for (Object o : linkedParams) {
                params[i++] = o;
            }
        }
        // 将 SQL 查询条件作为字符串和过滤器的相关参数作为对象返回。
        return new EpdmWhere(condition.toString(), params);
    }

    /**
     * Turns each row into a map from table column to value. It adds one entry to fields for every
     * column the first time it is used, and for inserts it adds creator, create time and id, while
     * modify time, modifier and source type are set in both cases.
     */
    private static List<Map<String, Object>> buildInsertParams(BizDataModelCUDRequest request,
            List<String> cols,
            DynamicObjectCollection fields,
            boolean isUpdate) {
        List<Map<String, Object>> listValues = new ArrayList<>(8);// 创建了一个空的listValues列表，用于存储每行的值 map
        Long userId = UserUtils.getUserId();
        Set<String> fieldSet = new HashSet<>(32);// 创建了一个空的fieldSet集合，用于跟踪已添加到数据对象中的字段，以避免出现重复
        // Seeding the set with the fields already described keeps a column from being added to
        // fields twice.
        for (DynamicObject dy : fields) {// 遍历 表中元素并填充 fieldSet 集合。
            fieldSet.add(dy.getString("field"));// 该集合的目的是跟踪已添加到请求数据对象中的字段。 向指定的集合添加一个元素
        }
        // row数据含义 request.getRows()请求传入的数据 cols是字段，field是存储的字段信息
        for (Row row : request.getRows()) {// 遍历每一个数据行
            PersistedArrayRow persistedArrayRow = (PersistedArrayRow)row;
            RowMeta rowMeta = persistedArrayRow.getRowMeta();// 在RowMeta中返回当前数据行的行元(其实绝大多数也就是列)信息
            int size = rowMeta.getFieldCount();// 表达式获取行中字段或列的总数

            Map<String, Object> values = new HashMap<>(8);// 代码初始化一个空的values映射来存储当前行的字段值。 做对象存储
            for (int i = 0; i < size; i++) {// 遍历当前行的每个字段
                boolean colExists = false;
                String col = rowMeta.getFieldName(i);// 获取字段名称
                DataType dataType = rowMeta.getDataType(i); // getDataType(i) 方法从行的数据中检索数据类型
                // A row field matches a table column either as written or with an f prefix; for
                // example, amount matches famount when the table has no amount column. A field
                // that matches neither stops the whole operation.
                if (QFilterUtil.contains(cols, col)) {// 行中的字段或列cols检查当前字段是否存在于数据库表中的列，当前值为cols是全部的列
                    col = col.toLowerCase(Locale.ROOT);// 值为空时按数据类型设置默认值，否则使用当前行的值
                    setDefValue(values, col, dataType, persistedArrayRow.get(i));
                    colExists = true;
                    // 如果 col 尚未记录，则创建动态对象并设置字段名和数据类型，添加到字段集合 fields 中以便跟踪已添加到数据请求中的字段。
                    if (fieldSet.add(col)) addFieldDy(fields, col, dataType.getName());// 如果列col被添加到fieldSet集合中（表示列是唯一添加的），
                } else {
                    col = "f" + col.toLowerCase(Locale.ROOT);
                    if (QFilterUtil.contains(cols, col)) {
                        setDefValue(values, col, dataType, persistedArrayRow.get(i));
                        colExists = true;
                        if (fieldSet.add(col)) addFieldDy(fields, col, dataType.getName());
                    }
                }
                if (!colExists)
                    throw new EpbsDBException(DataEngineErrorCode.SAVE_1000,
                            String.format("Field %1$s does not exist.", rowMeta.getFieldName(i)));
            }

            // System columns are added only to rows that produced values, and only for columns the
            // table actually has.
            if (!values.isEmpty()) {
                if (!isUpdate) {// 插入时设置创建时间、创建人和ID
                    setSysValue(values, ErTableColEnum.CREATETIME.getCode(), new Date(), "datetime", cols, fieldSet, fields);
                    setSysValue(values, ErTableColEnum.CREATOR.getCode(), userId, "long", cols, fieldSet, fields);
                    String col = ErTableColEnum.ID.getCode();
                    if (QFilterUtil.contains(cols, col)) {
                        Object id = values.get(col);
                        // An existing id is kept unless it is null or the D.l check gives a value
                        // below 1; in that case ID.genLongId supplies the value.
                        if (id == null || D.l(id) < 1) {
                            id = ID.genLongId();
                        }
                        assignValue(values, col, id, "long", fieldSet, fields);
                    }
                }
                // Modify time and modifier are set on both insert and update, so each write
                // refreshes them.
                setSysValue(values, ErTableColEnum.MODIFYTIME.getCode(), new Date(), "datetime", cols, fieldSet, fields);
                setSysValue(values, ErTableColEnum.MODIFIER.getCode(), userId, "long", cols, fieldSet, fields);
                String col = ErTableColEnum.SOURCETYPE.getCode();
                // The source type column is written only when the trace id exists and the table
                // has that column.
                if (null != request.getTraceInfo() && null != request.getTraceInfo().getId() &&
                        QFilterUtil.contains(cols, col)) {
                    assignValue(values, col, request.getTraceInfo().getId(), "string", fieldSet, fields);
                }

                listValues.add(values);// 将当前的 values 对象添加到 listValues 集合中。
            }
        }
        return listValues;
    }

    /**
     * Skips the system value silently when the table lacks the column, so tables without audit
     * columns still accept writes.
     */
    private static void setSysValue(Map<String, Object> values,
            String col,
            Object value,
            String type,
            List<String> cols,
            Set<String> fieldSet,
            DynamicObjectCollection fields) {
        if (QFilterUtil.contains(cols, col)) {
            assignValue(values, col, value, type, fieldSet, fields);
        }
    }

    /**
     * An existing value in the map is overwritten, for example an id the caller supplied. The
     * column is added to fields only the first time it is seen.
     */
    private static void assignValue(Map<String,
            Object> values,
            String col,
            Object value,
            String type,
            Set<String> fieldSet,
            DynamicObjectCollection fields) {
        values.put(col, value);
        if (fieldSet.add(col))
            addFieldDy(fields, col, type);// 写入到fields集合中
    }

    private static void addFieldDy(DynamicObjectCollection fields, String col, String type) {
        // Each new entry records the column name and type name, which is the form the CUDWrapper
        // calls in insert and update receive.
        DynamicObject fidDy = fields.addNew();// 向字段对象集合中添加一个新的动态对象 fidDy
        fidDy.set("field", col);// 将 field 属性设置为 col，datatype 属性设置为 type
        fidDy.set("datatype", type);
    }
    // 设置默认值
    private static void setDefValue(Map<String, Object> values, String col, DataType dataType, Object val) {
        // A null value is replaced according to its type: a single space for strings, and zero of
        // the matching type for decimal, long, integer and double. Nulls of any other type, and
        // all non-null values, are stored unchanged.
        if (DataType.StringType.equals(dataType) && null == val) {
            values.put(col, DEF_DIM_VALUE);
        } else if (DataType.BigDecimalType.equals(dataType) && null == val) {
            values.put(col, BigDecimal.ZERO);
        } else if (DataType.LongType.equals(dataType) && null == val) {
            values.put(col, 0L);
        } else if (DataType.IntegerType.equals(dataType) && null == val) {
            values.put(col, 0);
        } else if (DataType.DoubleType.equals(dataType) && null == val) {
            values.put(col, 0.0d);
        } else {
            values.put(col, val);
        }
    }

    /**
     * Runs first in saveFull, upsert and upsertFull, so an empty row list or a missing or
     * non-positive data model id fails before any lookup or database access.
     */
    private static void validityRequest(BizDataModelCUDRequest request) {
        if (null == request.getRows() || request.getRows().isEmpty())
            throw new EpbsDBException(DataEngineErrorCode.UPSERT_1001, ResManager.loadKDString("更新数据集不能为空。",
                    "RDSSaveServiceHelper_1", "epm-epbs-business", new Object[0]));

        if (null == request.getDataModelId() || request.getDataModelId() < 1)
            throw new EpbsDBException(DataEngineErrorCode.UPSERT_1002,
                    ResManager.loadKDString("EPDM数据模型ID不能为空。", "RDSSaveServiceHelper_2", "epm-epbs-business", new Object[0]));
    }
}
