/*
 * Writes, deletes and clears cube data for a business data model through OLAP save commands.
 * saveBizDataModel takes the model's enabled normal, extended and measure dimensions, builds a
 * SaveCommandInfo and a matching CellSet through buildCellSet, fills cells from the rows and sends
 * everything in one olapSave call per row group. delete reads the matching cells back with the
 * request filters and writes null into them, while truncate sends a repair command with ClearAll
 * to the cube. getSimpleRdSaveComInfo and buildRow turn the same rows into RdRow form with primary
 * key handling.
 */
package kd.epm.epbs.business.mservice.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class MDDSaveServiceHelper {

    private static final Log log = LogFactory.getLog(MDDSaveServiceHelper.class);

    /**
     * 核心方法，执行数据插入、更新
     * 自动排除disable掉的维度
     * 不需要传度量，所有启用的度量自动复制
     *
     */
    public static int saveBizDataModel(BizDataModelCUDRequest request) {
        // The two-argument overload reads getBizModel without this check, so callers entering
        // there must supply a model themselves.
        BizModelBean bizModel = Optional.ofNullable(request.getBizModel())
                .orElseThrow(() -> new EpbsDBException(DataEngineErrorCode.SAVE_1000, "BizModel cannot be null"));
        // With a unified row meta or a non-mddx model, all rows are saved in one call; passing
        // null measures makes the overload collect every enabled measure itself.
        if (request.isUnifiedRowMeta() || !bizModel.isMddx()) {
            // 单一结构
            return saveBizDataModel(request, request.getRows(), null);
        }
        // 保存异构结构
        if (null == request.getRows() || request.getRows().isEmpty()) {
            return 0;
        }
        // Keys are the enabled measure names; the values are only counted into size, which is then
        // used as the capacity of each row key.
        Map<String, Integer> measureIdxMap = new HashMap<>(8);

        int size = 0;
        for (Map.Entry<String, IBizModelDim> entry : bizModel.getBizModelDimMap().entrySet()) {
            BizModelFieldBean fieldBean = (BizModelFieldBean) entry.getValue();
            if (fieldBean.getEnable() && fieldBean.getMdDimType() == MDDimTypeEnum.MEASURE) {
                measureIdxMap.put(entry.getKey(), size++);
            }
        }
        // 分组
        Map<List<String>, List<Row>> rowsMap = new HashMap<>(32);
        // Rows are grouped by the set of enabled measures present in their own metadata, so each
        // group can be saved with a measure list its rows actually carry. Example: rows with
        // fields {org, m1} and {org, m1, m2} land in groups [m1] and [m1, m2]; both keys follow
        // the same map iteration order, so List equality matches identical sets.
        for (Row row : request.getRows()) {
            List<String> rowKey = new ArrayList<>(size);
            AbstractRow abstractRow = (AbstractRow) row;
            for (Map.Entry<String, Integer> entry : measureIdxMap.entrySet()) {
                int k = abstractRow.getRowMeta().getFieldIndex(entry.getKey(), false);
                if (k >= 0) {
                    rowKey.add(entry.getKey());
                }
            }
            // A row carrying none of the measures gets an empty key, and the overload treats an
            // empty measure list as all enabled measures.
            if (!rowsMap.containsKey(rowKey)) {
                rowsMap.put(rowKey, new ArrayList<>(32));
            }
            rowsMap.get(rowKey).add(row);
        }
        int count = 0;
        // Each group triggers its own olapSave; the result is the sum of the per-group counts.
        for (Map.Entry<List<String>, List<Row>> entry : rowsMap.entrySet()) {
            count += saveBizDataModel(request, entry.getValue(), entry.getKey());
        }
        return count;
    }

    /**
     * Returns 0 without saving when there are no rows; otherwise the count is cells or rows
     * written, depending on the branch below.
     */
    public static int saveBizDataModel(BizDataModelCUDRequest request, List<Row> rows, List<String> measureDims) {
        if (null == rows || rows.isEmpty()) {
            return 0;
        }
        BizModelBean bizModel = request.getBizModel();
        SaveCommandInfo info = new SaveCommandInfo();
        // 维度
        List<String> normalDims = new ArrayList<>(16);
        List<String> exdDims = new ArrayList<>(16);
        boolean isAllMeasure = false;
        // A null or empty list means every enabled measure of the model is saved.
        if (null == measureDims || measureDims.isEmpty()) {
            measureDims = new ArrayList<>(16);
            isAllMeasure = true;
        }
        for (Map.Entry<String, IBizModelDim> entry : bizModel.getBizModelDimMap().entrySet()) {
            BizModelFieldBean fieldBean = (BizModelFieldBean) entry.getValue();
            if (!fieldBean.getEnable()) {
                // 过滤非启用维度
                continue;
            }
            if (fieldBean.getMdDimType() == MDDimTypeEnum.NORMAL) {
                normalDims.add(entry.getKey());
            } else if (fieldBean.getMdDimType() == MDDimTypeEnum.EXDEND) {
                exdDims.add(entry.getKey());
            } else if (isAllMeasure && fieldBean.getMdDimType() == MDDimTypeEnum.MEASURE) {
                measureDims.add(entry.getKey());
            }
        }

        boolean isMddx = bizModel.isMddx();
        // Column order is normal dimensions, then extended ones, then Metric for non-mddx models;
        // crossDims below is filled in the same order, so both must stay aligned.
        List<String> crossDimensions = new ArrayList<>(normalDims);
        if (!exdDims.isEmpty()) {
            crossDimensions.addAll(exdDims);
        }
        if (!measureDims.isEmpty() && !isMddx) {
            // add Metric
            crossDimensions.add("Metric");
        }
        info.addDimensions(crossDimensions.toArray(new String[0]));
        info.setIncrement(request.isIncrement());

        // buildCellSet also writes the measure columns into info, so it must run before the save.
        CellSet cellSets = buildCellSet(info, crossDimensions, measureDims, isMddx);

        int count = 0;
        for (Row row : rows) {
            // 按维度
            String[] crossDims = new String[crossDimensions.size()];
            int idx = 0;
            // 普通维度
            for (String normalDim : normalDims) {
                // Normal members are read as plain strings; unlike extended members, no null or
                // empty value is turned into "NULL".
                crossDims[idx++] = row.getString(normalDim);
            }

            // 扩展维度
            // cube 列做唯一集 如交易编码、合同号此类对象
            for (String exdDim : exdDims) {
                crossDims[idx++] = handleExtDimMember(row, exdDim);
            }

            // 度量逻辑
            AbstractRow abstractRow = (AbstractRow) row;
            // In the mddx layout each measure is its own cell column, so one key array serves all
            // measures and the row counts once, even if it carries none of them.
            if (isMddx) {
                // 同构型
                for (String measure : measureDims) {
                    int k = abstractRow.getRowMeta().getFieldIndex(measure, false);
                    if (k >= 0) { // 带度量的行
                        Object original = row.get(k);
                        cellSets.set(crossDims, measure, handleMeasureValue(original));
                    }
                }
                count++;
            } else {
                // 异构型
                if (bizModel.isMultiAndNotExtModel()) {
                    // 自由模式，非扩展模式
                    // 自由 + 非扩展模式 无法识别度量列
                    int k = abstractRow.getRowMeta().getFieldIndex(DimConstant.MEASURE_KEY, false);
                    if (k >= 0) { // 带度量的行
                        Object original = row.get(DimConstant.MEASURE_KEY);
                        cellSets.set(crossDims, handleMeasureValue(original));
                        count++;
                    }
                } else {
                    // Every measure after the first gets a copy of the key array before the Metric
                    // slot is overwritten, so the array already passed to cellSets.set is not
                    // changed. Example: dimensions [org, period] with measures [m1, m2] give keys
                    // [o, p, m1] and [o, p, m2].
                    boolean isFirstMeasure = true;
                    for (String measure : measureDims) {
                        if (!isFirstMeasure) {
                            String[] copyCrossDims = new String[crossDims.length];
                            System.arraycopy(crossDims, 0, copyCrossDims, 0, copyCrossDims.length);
                            crossDims = copyCrossDims;
                        }
                        isFirstMeasure = false;
                        crossDims[idx] = measure;
                        int k = abstractRow.getRowMeta().getFieldIndex(measure, false);
                        if (k >= 0) { // 带度量的行
                            Object original = row.get(measure);
                            cellSets.set(crossDims, handleMeasureValue(original));
                        }
                        // The count rises for each measure in the list, whether or not the row
                        // holds that column.
                        count++;
                    }
                }
            }
        }

        // All cells collected for this call go out in one save, together with the monitor,
        // currency and trace settings of the request.
        RdServiceFactory.olapSave(OlapSaveParameter.of(request.getCube(), request.getModelId(), info, cellSets,
                request.isMonitorDataStatus(), request.isHandleCurrency(), request.getTraceInfo()));
        return count;
    }

    /**
     * Selects every field of the model with the request filters, re-checks each returned row
     * against those filters in memory and writes null into its cells; the return value is the
     * number of matched rows. No increment flag is set on this save command.
     */
    public static int delete(BizDataModelCUDRequest request) {
        try {
            BizDataModelRequest queryRequest = new BizDataModelRequest(request.getModelId(), request.getBizModelId());
            queryRequest.buildSelectFieldByBlacklist(null);
            queryRequest.setFilters(request.getFilters());

            MDDQueryParam param = MDDQueryServiceHelper.buildConfig(queryRequest, queryRequest.getBizModel());
            OlapConnection conn = MDDQueryServiceHelper.getOlapConnection(queryRequest.getBizModel().getCube(), request.getModelId());
            SQLBuilder sql = BizModelQueryServiceHelper.buildSql(queryRequest.getBizModel().getCube(),
                    queryRequest.getTop(), queryRequest.getBizModel().isMultiAndNotExtModel(), param);
            MDResultSetReader mdResultSetReader = OlapServiceHelper.queryDataReader(sql, sql.getCubecatalog(), conn);

            // 过滤
            RowMeta srcRowMeta = queryRequest.buildSrcRowMeta(false);
            RowMetaPlus srcRowMetaPlus = RowMetaPlus.form(srcRowMeta);

            boolean isMddx = queryRequest.getBizModel().isMddx();
            List<String> measureDims = getMeasureDims(queryRequest.getBizModel());
            // These field names are left out of the cross dimensions, so key positions come only
            // from the remaining fields.
            Set<String> noDimKeys = getNoDimKeys(measureDims, isMddx);

            // 维度
            List<String> crossDimensions = new ArrayList<>(srcRowMeta.getFieldCount());
            for (Field f : srcRowMeta.getFields()) {
                if (noDimKeys.contains(f.getName())) {
                    continue;
                }
                crossDimensions.add(f.getName());
            }
            SaveCommandInfo info = new SaveCommandInfo();
            info.addDimensions(crossDimensions.toArray(new String[0]));
            int dimSize = crossDimensions.size();
            CellSet cellSets = buildCellSet(info, crossDimensions, measureDims, isMddx);

            int count = 0;
            boolean emptyFilter = CollectionUtils.isEmpty(queryRequest.getFilters());

            while (true) {
                kd.epm.epbs.business.olap.bean.Row row = mdResultSetReader.nextAndReturn();
                if (null == row) {
                    break;
                }
                // 过滤
                Object[] values = new Object[srcRowMeta.getFieldCount()];
                String[] crossDims = new String[dimSize];
                int k = 0;
                // values keeps srcRowMeta order, which the filter relies on through
                // srcRowMetaPlus; a column absent from the result gets the "NULL" token, the same
                // token used for empty extended members.
                for (int i = 0; i < srcRowMeta.getFieldCount(); i++) {
                    if (!noDimKeys.contains(srcRowMeta.getFieldName(i))) {
                        crossDims[k++] = row.getString(srcRowMeta.getFieldName(i));
                    }
                    int colIndex = row.getColIndex(srcRowMeta.getFieldName(i));
                    if (colIndex >= 0) {
                        values[i] = row.getValue(colIndex);
                    } else {
                        values[i] = "NULL";
                    }
                }
                if (DataSetRowUtil.filter(values, queryRequest.getFilters(), srcRowMetaPlus, emptyFilter)) {
                    count++;
                    if (isMddx) {
                        // In mddx form every measure column of the cell is cleared; otherwise the
                        // single MEASURE_KEY cell is cleared.
                        measureDims.forEach(measure -> cellSets.set(crossDims, measure, null));
                    } else {
                        cellSets.set(crossDims, null);
                    }
                }

            }
            OlapServiceHelper.saveData(request.getCube(), request.getModelId(), info, cellSets, request.isMonitorDataStatus(), request.isHandleCurrency(), request.getTraceInfo());
            return count;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (e instanceof EpbsDBException) {
                throw (EpbsDBException) e;
            }
            throw new EpbsDBException(DataEngineErrorCode.DEL_1000, e.getMessage());
        }
    }

    /**
     * Builds one RdRow per request row, with metadata taken from the field names of the request's
     * RowMeta; trace fields are copied only when trace info exists, and no field is blanked
     * because delList is null.
     */
    public static RdSaveComInfo getSimpleRdSaveComInfo(BizDataModelCUDRequest request) {
        RowMeta rowMeta = request.getRowMeta();
        RdResultSetMetaData rdResultSetMetaData = RdRow.buildMetaData(Arrays.asList(rowMeta.getFieldNames()));
        RdSaveComInfo rdSaveComInfo = new RdSaveComInfo(request.getModelId(), request.getBizModelId());
        if (null != request.getTraceInfo()) {
            rdSaveComInfo.setEventTypeEnum(request.getTraceInfo().getEventType());
            rdSaveComInfo.setSourceId(request.getTraceInfo().getSourceId());
            rdSaveComInfo.setOpName(request.getTraceInfo().getOpName());
            rdSaveComInfo.setOpDesc(request.getTraceInfo().getOpDesc());
            rdSaveComInfo.setUpdateFieldMap(request.getTraceInfo().getUpdateFieldMap());
        }
        List<RdRow> rdRows = new ArrayList<>();
        request.getRows().forEach(row -> {
            rdRows.add(buildRow(row, rowMeta, rdResultSetMetaData, null));
        });
        rdSaveComInfo.setRdRows(rdRows);
        return rdSaveComInfo;
    }

    /**
     * Values are added in rowMeta order: fields in delList become null, and date fields are parsed
     * through OlapDateUtils with null on parse failure. The first field whose name or alias
     * matches a PK key sets pkId and moves pkIndex from -1 to 0. If every other value is null or
     * "NULL", a key-only row is returned instead. Example: [id=5, amt=null, name="NULL"] yields
     * RdRow.buildRow(meta, 5, 0).
     */
    public static RdRow buildRow(Row row, RowMeta rowMeta, RdResultSetMetaData rdResultSetMetaData, Set<String> delList) {
        RdRow rdRow = new RdRow(rdResultSetMetaData);
        boolean findPk = false;
        boolean isNull = true;
        int pkIndex = -1;
        Object pkValue = null;
        for (Field field : rowMeta.getFields()) {
            Object value;
            if (CollectionUtils.isNotEmpty(delList) && delList.contains(field.getName())) {
                value = null;
            } else if (DataType.DateType.equals(field.getDataType())) {
                try {
                    value = OlapDateUtils.getDate(row.get(field.getName()));
                } catch (ParseException e) {
                    value = null;
                }
            } else {
                value = row.get(field.getName());
            }
            rdRow.addValue(value);
            if (!findPk && isPkKey(field)) {
                // pk key must at first
                pkIndex++;
                findPk = true;
                pkValue = value;
                if (null != pkValue) {
                    rdRow.setPkId(D.l(pkValue));
                }
            } else if (isNull) {
                // remove null o value
                isNull = null == value || "NULL".equals(value);
            }
        }
        if (isNull) {
            return RdRow.buildRow(rdResultSetMetaData, D.l(pkValue), pkIndex);
        } else {
            return rdRow;
        }
    }

    /**
     * Clears the whole cube through a metadata repair command with the ClearAll property set; any
     * failure is logged and rethrown as DEL_1001.
     */
    public static void truncate(BizDataModelCUDRequest request) {
        try {
            OlapConnection conn = MDDQueryServiceHelper.getOlapConnection(request.getBizModel().getCube(), request.getModelId());
            MetadataCommandInfo commandInfo = new MetadataCommandInfo();
            commandInfo.setName(request.getBizModel().getCube());
            commandInfo.setMetadataType(MetadataTypes.Cube);
            commandInfo.setAction(CommandTypes.repair);
            commandInfo.getProperties().set("ClearAll", "true");
            OlapCommand command = new OlapCommand(conn, commandInfo);
            command.updateMetadata();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DEL_1001, e.getMessage());
        }
    }

    /**
     * Merge uses the same save path, so an existing cell for the same dimension key is written
     * again by the save.
     */
    public static int merge(BizDataModelCUDRequest request) {
        return saveBizDataModel(request);
    }

    /**
     * Case-insensitive match on either the field name or its alias against every entry in
     * EPDMConstant.PK_KEYS.
     */
    private static boolean isPkKey(Field field) {
        for (String id : EPDMConstant.PK_KEYS) {
            if (field.getName().equalsIgnoreCase(id) || field.getAlias().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }


    public static String handleExtDimMember(Row row, String exdDim) {
        return handleExtDimMember(row.get(exdDim));
    }

    /**
     * Turns a member value into its cube key text: null and empty text become "NULL", dates use
     * the OLAP date format, and decimals drop trailing zeros in plain notation. Example: 12.500
     * gives "12.5", and 1.00E+2 gives "100".
     */
    public static String handleExtDimMember(Object original) {
        if (original == null) {
            return "NULL";
        } else if (original instanceof Date) {
            return OlapDateUtils.parseOlapDate((Date) original);
        } else if (original instanceof BigDecimal) {
            return ((BigDecimal) original).stripTrailingZeros().toPlainString();
        } else {
            return StringUtils.isEmpty(original.toString()) ? "NULL" : original.toString();
        }
    }

    /**
     * Only dates are converted to OLAP date text; every other measure value is passed on as it is.
     */
    private static Object handleMeasureValue(Object original) {
        return original instanceof Date ? OlapDateUtils.parseOlapDate((Date) original) : original;
    }

    /**
     * Sets the measure columns on info and returns a CellSet with the same shape. Non-mddx models
     * use one MEASURE_KEY column, with measure names carried in the Metric dimension; mddx models
     * get one column per measure.
     */
    public static CellSet buildCellSet(SaveCommandInfo info, List<String> crossDimensions, List<String> measureDims, boolean isMddx) {
        // 插入行数据构造
        CellSet cellSets;
        if (!isMddx) {
            info.setMeasures(new String[]{DimConstant.MEASURE_KEY});
            cellSets = new CellSet(crossDimensions.toArray(new String[0]), new String[]{DimConstant.MEASURE_KEY});
        } else {
            String[] measures = measureDims.toArray(new String[0]);
            info.setMeasures(measures);
            cellSets = new CellSet(crossDimensions.toArray(new String[0]), measures);
        }
        return cellSets;
    }

    /**
     * Returns enabled measure names in the iteration order of the dimension map.
     */
    public static List<String> getMeasureDims(BizModelBean bizModel) {
        List<String> measures = bizModel.getBizModelDimMap().entrySet().stream()
                .filter(entry -> entry.getValue().getEnable() && entry.getValue().getMdDimType() == MDDimTypeEnum.MEASURE)
                .map(entry -> entry.getKey())
                .collect(Collectors.toList());
        return measures;
    }

    protected static Set<String> getNoDimKeys(List<String> measureDims, boolean isMddx) {
        Set<String> noDimKeys;
        // For mddx models, measure fields, Metric and MEASURE_KEY are all left out of the
        // dimension key; otherwise only MEASURE_KEY is left out, through an immutable set.
        if (isMddx) {
            noDimKeys = new HashSet<>(measureDims);
            noDimKeys.add("Metric");
            noDimKeys.add(DimConstant.MEASURE_KEY);
        } else {
            // sql 查询 会把度量列翻译为字符串列 key 遂 fields 就也没了度量列 要刨除掉
            noDimKeys = Collections.singleton(DimConstant.MEASURE_KEY);
        }
        return noDimKeys;
    }
}
