/*
 * Runs paged, table-shaped queries against the OLAP cube of a business model and returns them as
 * RdResultSet pages. queryCore rejects requests with model id 0 or a "1 != 1" filter, builds a
 * ParallelColumnStorageTable, lets parseQueryComInfo turn selects and filters into an SQLBuilder
 * (adding columns and row filters to the same table), streams reader rows into the table and
 * finally lets populate cut out the requested page. The table must be built before parsing,
 * because parsing adds measure columns, output columns and row-level filters to it. queryOlap does
 * the same validation and SQL building but hands each reader row to a handler instead of storing
 * it.
 */
package kd.epm.epbs.business.relation;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.storage.ColumnStorageTable;
import kd.epm.epbs.business.relation.storage.DictionaryColumnStorage;
import kd.epm.epbs.business.relation.storage.ParallelColumnStorageTable;
import kd.epm.epbs.business.relation.storage.SparseColumnStorage;
import kd.epm.epbs.business.relation.storage.filter.ColumnFilter;
import kd.epm.epbs.business.relation.storage.filter.MDDDataFilterFactory;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Tuple;

/**
 * Cube-backed query service; each call creates its own ColumnAdapter, table and SQLBuilder, so
 * only the logger is kept between calls.
 */
public class MDDQueryService implements IRdQueryService {

    private WatchLogger logger = EpbsLogFactory.getWatchLogInstance(getClass());

    @Override
    public RdResultSet queryData(RdQueryComInfo queryComInfo, int page, int bizPageSize) {
        // Pages are 1-based: page 3 with size 20 starts at offset 40.
        return queryCore(queryComInfo, (page - 1) * bizPageSize, bizPageSize);
    }

    @Override
    public RdResultSet queryDataExt(RdQueryComInfo queryComInfo, int startIndex, int bizPageSize) {
        return queryCore(queryComInfo, startIndex, bizPageSize);
    }


    /**
     * 数据查询
     *
     * @param queryComInfo 查询参数
     * @param startIndex   数据偏移量
     * @param bizPageSize  数据量
     * @return 查询结果
     */
    private RdResultSet queryCore(RdQueryComInfo queryComInfo, int startIndex, int bizPageSize) {
        // Goes through four stages in order: validate the request, build the table, build the SQL,
        // then load rows and page them through populate.
        RdResultSet re = new RdResultSet();
        ColumnAdapter cad = new ColumnAdapter(false, MetaDataTransUtil.sortRdColumn(queryComInfo));

        // Metadata is still set so callers see the columns, while the pager is zeroed and the rows
        // are empty.
        if (isInvalidQueryComInfo(queryComInfo, cad)) {
            re.setMetaData(queryComInfo);
            setInvalidResultSet(re);
            return re;
        }

        // Parsing may add measure columns and filters to this table, so the table has to exist
        // before the SQL is built.
        ParallelColumnStorageTable table = constructColumnStorageTable(queryComInfo, cad);
        SQLBuilder sql = parseQueryComInfo(queryComInfo, table, cad);

        if (sql.isInValidQuery()) {
            setInvalidResultSet(re);
            return re;
        }

        //只读取第一行时限制为1条且不包含空值
        if (startIndex == 0 && bizPageSize == 1) {
            // This is the probe case used by hasDataInDb through getQueryStatus(…, 0, 1): one
            // non-null row is enough to decide.
            sql.setTop(1);
            sql.setIncludeNull(false);
        } else {
            // Same cap as the table capacity given in constructColumnStorageTable.
            sql.setTop(5000000);
        }

        // Group value arrays below are filled in this column order, which must match the order of
        // the table's group columns.
        List<String> groupColums = table.getGroupColumns().stream().map(c -> c.getName()).collect(Collectors.toList());
        MetaDataTransUtil.sortRdColumn(queryComInfo);

        // Multi-measure models return one column per measure; otherwise a single Metric column
        // names the measure of each row and the value sits under MEASURE_KEY.
        List<String> measureColums = sql.isMddx() ? Arrays.asList(sql.getMeasures()) : Lists.newArrayList("Metric");


        Row row = null;
        String[] groupValues = null;
        int roucount = 0;

        try (MDResultSetReader reader = OlapServiceHelper.queryDataReader(sql, sql.getCubecatalog(), queryComInfo.getModelId())) {
            try {
                table.startParallel();
                while (reader.next()) {
                    // Counts source rows, not output rows; a multi-measure row yields several
                    // table entries.
                    roucount++;
                    // The row is transient, so its group values are copied out as strings before
                    // the reader moves on.
                    row = reader.getTransientRow();

                    int i = 0;
                    groupValues = new String[groupColums.size()];

                    for (String colum : groupColums) {
                        groupValues[i++] = row.getString(colum);
                    }

                    //一行切多行，批量添加
                    for (String measureColum : measureColums) {
                        // Example: a non-multi-measure row with Metric "Revenue" adds ("Revenue",
                        // value under MEASURE_KEY); a multi-measure row with measures A and B adds
                        // A and B, each read from its own column.
                        String measureName = sql.isMddx() ? measureColum : row.getString(measureColum);
                        String originalValueKey = sql.isMddx() ? measureColum : DimConstant.MEASURE_KEY;

                        table.addMeasureByRowOnSharding(groupValues, measureName, row.getOriginalValue(originalValueKey));
                    }

                }
            } finally {
                // Runs even when reading throws, so the parallel load is always closed.
                table.endParallel();
            }
        }

        logger.info("------------->>>>query-rowCount:" + roucount);

        re.setMetaData(queryComInfo);

        populate(re, table, startIndex, bizPageSize, re.getMetaData(), queryComInfo, cad);

        return re;
    }

    /**
     * Reads the loaded table, either flat or grouped by the original names of the group fields,
     * and turns the slice [startIndex, startIndex + bizPageSize) into RdRows with pager data.
     */
    private void populate(RdResultSet re, ParallelColumnStorageTable table, int startIndex,
                          int bizPageSize, RdResultSetMetaData metaData, RdQueryComInfo queryComInfo, ColumnAdapter cad) {
        List<List<Object>> data = null;
        if (queryComInfo.getGroup() == null) {
            data = table.getDataOnSharding();
        } else {
            List<String> originalGroupBy = Lists.transform(queryComInfo.getGroup().getFieldList(), field -> cad.getOriginalDimName(field));

            data = table.getGroupByDataOnSharding(originalGroupBy);
        }


        // A start beyond the data, or a negative one, yields the zeroed empty result rather than
        // an empty page with real totals; for example start 40 with 30 rows.
        if (startIndex < data.size() && startIndex >= 0) {
            // Example: start 40, size 20, 50 rows gives end 50 and 10 rows.
            int endIndex = Math.min(startIndex + bizPageSize, data.size());

            RdRow[] rows = new RdRow[endIndex - startIndex];

            String[] columnNames = table.getOutputColumnNames();
            // Field types are looked up once per output column; the inner loop relies on each data
            // list holding its values in the same order as getOutputColumnNames.
            BizModelErDataTypeEnum[] typeEnums = new BizModelErDataTypeEnum[columnNames.length];

            int j = 0;
            for (String columnName : columnNames) {
                typeEnums[j++] = queryComInfo.getFieldType(columnName);
            }

            // 遍历分页内容
            int i = 0;
            for (List<Object> list : data.subList(startIndex, endIndex)) {
                //根据查询参数分析所有返回字段及类型
                RdRow row = new RdRow(metaData);

                //RdRow添加所有字段内容
                j = 0;
                for (Object o : list) {
                    row.addValueByType(typeEnums[j++], o);
                }
                rows[i++] = row;
            }

            re.setRows(rows);
            re.setRowsAll(rows);

            // 包装分页信息
            EPDMDataResponse.Pager pager = new EPDMDataResponse.Pager();
            // Example: start 40, size 20 gives page 3; last is the ceiling of total over size, so
            // 50 rows give 3.
            pager.setPage((startIndex + bizPageSize) / bizPageSize);
            pager.setLast((data.size() + bizPageSize - 1) / bizPageSize);
            pager.setTotal(data.size());
            pager.setSize(bizPageSize);
            re.setPager(pager);

            logger.info("queryBack-rows:" + rows.length);

        } else {

            setInvalidResultSet(re);
        }

    }

    //无模型或过滤条件中包含1!=1均为无效查询
    private boolean isInvalidQueryComInfo(RdQueryComInfo queryComInfo, ColumnAdapter cad) {
        if (queryComInfo.getModelId() == 0) {
            return true;
        }

        // 过滤条件中使用“1!=1”作为无效内容
        if (queryComInfo.getCustomFilter() != null && nestedInvalid(queryComInfo.getCustomFilter(), cad)) {
            return true;
        }


        if (queryComInfo.getPermQFilter() != null) {
            QFilter qFilter = queryComInfo.getPermQFilter();
            // A property starting with "f" or "F" loses its first character, so "fentity" is
            // checked as "entity".
            String field = qFilter.getProperty().toLowerCase(Locale.ROOT).startsWith("f") ?
                    qFilter.getProperty().substring(1) : qFilter.getProperty();
            // The permission QFilter is flattened into one EPDMFilter: its own condition is the
            // root and each nested filter is attached by AND or OR according to isAnd.
            final EPDMFilter tempFilter = new EPDMFilter(field, qFilter.getCP(), qFilter.getValue());

            for (QFilter.QFilterNest nest : qFilter.getNests(false)) {
                field = nest.getFilter().getProperty().toLowerCase(Locale.ROOT).startsWith("f") ?
                        nest.getFilter().getProperty().substring(1) : nest.getFilter().getProperty();

                if (nest.isAnd()) {
                    tempFilter.and(new EPDMFilter(field, nest.getFilter().getCP(), nest.getFilter().getValue()));
                } else {
                    tempFilter.or(new EPDMFilter(field, nest.getFilter().getCP(), nest.getFilter().getValue()));
                }
            }
            if (nestedInvalid(tempFilter, cad)) {
                return true;
            }
        }


        return false;
    }

    /**
     * Depth-first search of the filter tree: a node matches when its field is "1", its operator is
     * "!=" or "<>" and its value prints as "1"; a null value counts as "" and so never matches.
     */
    private boolean nestedInvalid(EPDMFilter filter, ColumnAdapter cad) {
        if ("1".equals(filter.getField())
                && ("!=".equals(filter.getQcp()) || "<>".equals(filter.getQcp()))
                && "1".equals(filter.getValue() == null ? "" : filter.getValue().toString())) {
            return true;
        }

        if (filter.getAnd() != null) {
            for (EPDMFilter filter1 : filter.getAnd()) {
                if (nestedInvalid(filter1, cad)) {
                    return true;
                }
            }
        }
        if (filter.getOr() != null) {
            for (EPDMFilter filter1 : filter.getOr()) {
                if (nestedInvalid(filter1, cad)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Zeroes every pager field and sets an empty row array; metadata is left as it is.
     */
    private void setInvalidResultSet(RdResultSet re) {
        EPDMDataResponse.Pager pager = new EPDMDataResponse.Pager();
        pager.setPage(0);
        pager.setLast(0);
        pager.setTotal(0);
        pager.setSize(0);
        re.setPager(pager);
        re.setRows(new RdRow[0]);
    }

    private ParallelColumnStorageTable constructColumnStorageTable(RdQueryComInfo queryComInfo, ColumnAdapter cad) {
        // The first argument matches the row cap used by queryCore.
        ParallelColumnStorageTable table = new ParallelColumnStorageTable(5000000, 1);


        // Group columns go in this order: normal dimensions first, then extended dimensions, each
        // stored as dictionary-coded strings.
        for (String normal : cad.normalDImSet) {
            table.addGroupColumn(new DictionaryColumnStorage(normal, String.class, MDDimTypeEnum.NORMAL, getBizModelErDataTypeEnum(queryComInfo, normal)), false);
        }

        for (String exd : cad.exdDimSet) {
            table.addGroupColumn(new DictionaryColumnStorage(exd, String.class, MDDimTypeEnum.EXDEND, getBizModelErDataTypeEnum(queryComInfo, exd)), false);
        }

        // Each selected field is mapped to its original name; measures become sparse typed
        // columns, and anything else is only listed as an output column.
        for (String select : queryComInfo.getSelects()) {
            String originalName = cad.getOriginalDimName(select);
            if (cad.isMeasureDim(select)) {
                table.addMeasureColumn(new SparseColumnStorage(originalName, getMeasureDataType(queryComInfo, originalName), MDDimTypeEnum.MEASURE, getBizModelErDataTypeEnum(queryComInfo, originalName)));
            } else {
                table.addOutputColumn(originalName);
            }
        }

        return table;
    }

    /**
     * Maps the measure's model data type to a Java storage class: NUMBER and CURRENCY give
     * BigDecimal, INTEGER gives Integer, LONG gives Long, and any other type gives Object.
     */
    private Class<?> getMeasureDataType(RdQueryComInfo queryComInfo, String measureName) {
        EpbsModelCache epbsModelCache = (EpbsModelCache) (Object) ModelCacheHelper.get(queryComInfo.getModelId());
        BizModelErDataTypeEnum dataType = epbsModelCache.getBizModelById(queryComInfo.getBizModelId())
                .getBizModelDim(measureName).getDataType();
        if (BizModelErDataTypeEnum.NUMBER == dataType
                || dataType == BizModelErDataTypeEnum.CURRENCY) {
            return BigDecimal.class;
        } else if (BizModelErDataTypeEnum.INTEGER == dataType) {
            return Integer.class;
        } else if (BizModelErDataTypeEnum.LONG == dataType) {
            return Long.class;
        } else {
            return Object.class;
        }
    }

    private BizModelErDataTypeEnum getBizModelErDataTypeEnum(RdQueryComInfo queryComInfo, String dimName) {
        EpbsModelCache epbsModelCache = (EpbsModelCache) (Object) ModelCacheHelper.get(queryComInfo.getModelId());
        BizModelErDataTypeEnum dataType = epbsModelCache.getBizModelById(queryComInfo.getBizModelId())
                .getBizModelDim(dimName).getDataType();

        // A dimension with no data type is treated as STRING.
        return dataType == null ? BizModelErDataTypeEnum.STRING : dataType;
    }


    /**
     * Gives the three sorted column lists from sortRdColumn, lowercased only when the query has a
     * group clause and unchanged otherwise.
     */
    private Tuple<List<String>, List<String>, List<String>> getMetaSortTuple(RdQueryComInfo queryComInfo) {

        Tuple<List<String>, List<String>, List<String>> metaSortTuple = MetaDataTransUtil.sortRdColumn(queryComInfo);

        boolean isGroupComInfo = queryComInfo.getGroup() != null;
        //group查询时字段转为小写
        Function<List<String>, List<String>> transFun = lst -> isGroupComInfo ? lst.stream().map(e -> e.toLowerCase(Locale.ROOT)).collect(Collectors.toList()) : lst;

        return new Tuple<>(transFun.apply(metaSortTuple.p1), transFun.apply(metaSortTuple.p2), transFun.apply(metaSortTuple.p3));
    }

    private SQLBuilder parseQueryComInfo(RdQueryComInfo queryComInfo, ColumnStorageTable table, ColumnAdapter cad) {
        SQLBuilder sql = new SQLBuilder(BizModelServiceHelper.getBizModelCube(queryComInfo.getModelId(), queryComInfo.getBizModelId()));
        cad.getNormalAndExdDimName();

        // Collects the original names of the selected measures, which later restrict the Metric
        // members for single-measure models.
        List<String> measureFilter = new ArrayList<>(8);

        //normalDim和exdDim都加入到selector中
        for (String s : cad.getNormalAndExdDimName()) {
            sql.addSelectField(s);
        }

        for (String select : queryComInfo.getSelects()) {
            if (cad.isMeasureDim(select)) {
                measureFilter.add(cad.getOriginalDimName(select));
            }
        }

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(queryComInfo.getModelId());
        BizModelBean bizModel = modelCache.getBizModelById(queryComInfo.getBizModelId());

        // Single-measure extended models need Metric in the selector so that queryCore can read
        // each row's measure name.
        if (bizModel.isExtMultiModel() && !bizModel.isMddx()) {
            sql.addSelectField("Metric");
        }
        List<String> measureDims = Arrays.asList(table.getMeasureNames());

        //查询是否为多度量sql
        sql.setMddx(bizModel.isMddx());
        // Multi-measure models ask for every measure column in the table; the others ask for
        // MEASURE_KEY and filter Metric down to the selected measures.
        if (bizModel.isMddx()) {
            sql.addMeasures(measureDims.toArray(new String[0]));
        } else {
            sql.addMeasures(DimConstant.MEASURE_KEY);
        }
        if (!bizModel.isMddx() && !measureFilter.isEmpty()) {
            sql.addFilter("Metric", measureFilter.toArray(new String[0]));
        }

        //measure filter
        sql.setMeasureFilter(queryComInfo.getMeasureFilter());

        // Only dimensions the adapter accepts as filterable are used; members are turned into
        // strings and merged with any filter already set on that dimension.
        queryComInfo.getFilter().forEach((dim, membs) -> {
            if (cad.ContainsInDimFilter(dim)) {
                sql.mergeOrAddFilter(cad.getOriginalDimName(dim),
                        Stream.of(membs).map(m -> m.toString()).collect(Collectors.toSet()));
            }
        });

        // The custom filter root is joined as AND, while the permission filter root below is
        // joined as OR.
        if (queryComInfo.getCustomFilter() != null) {
            nestHandleFilter(sql, queryComInfo.getCustomFilter(), table, cad, true, queryComInfo);
        }
        if (queryComInfo.getPermQFilter() != null) {
            QFilter qFilter = queryComInfo.getPermQFilter();
            String field = qFilter.getProperty().toLowerCase(Locale.ROOT).startsWith("f") ?
                    qFilter.getProperty().substring(1) : qFilter.getProperty();
            final EPDMFilter tempFilter = new EPDMFilter(field, qFilter.getCP(), qFilter.getValue());

            for (QFilter.QFilterNest nest : qFilter.getNests(false)) {
                field = nest.getFilter().getProperty().toLowerCase(Locale.ROOT).startsWith("f") ?
                        nest.getFilter().getProperty().substring(1) : nest.getFilter().getProperty();
                if (nest.isAnd()) {
                    tempFilter.and(new EPDMFilter(field, nest.getFilter().getCP(), nest.getFilter().getValue()));
                } else {
                    tempFilter.or(new EPDMFilter(field, nest.getFilter().getCP(), nest.getFilter().getValue()));
                }
            }

            nestHandleFilter(sql, tempFilter, table, cad, false, queryComInfo);
        }

        // Group parameters that are not already selected become measures to fetch: a new sparse
        // column when the table lacks them, otherwise an output column, and for single-measure
        // models they are also added to the Metric filter.
        if (queryComInfo.getGroup() != null) {
            List<String> measureNames = Lists.transform(queryComInfo.getGroup().getParamList(), param -> cad.getOriginalDimName(param));
            measureNames = Lists.transform(measureNames, name -> cad.getOriginalDimName(name));
            measureNames.removeIf(m -> sql.getSelector().contains(m));

            for (String measureName : measureNames) {
                if (!table.containsColumn(measureName)) {
                    table.addMeasureColumn(new SparseColumnStorage(measureName, Object.class, MDDimTypeEnum.MEASURE, getBizModelErDataTypeEnum(queryComInfo, measureName)));
                } else {
                    table.addOutputColumn(measureName);
                }
            }

            if (!bizModel.isMddx()) {
                sql.mergeOrAddFilter("Metric", Sets.newHashSet(measureNames));
            }
        }

        return sql;

    }

    /**
     * Walks a filter tree: dimension conditions go into the SQL through handleDimFilter, and any
     * other field is treated as a measure that is fetched and then filtered row by row in the
     * table. Children under getAnd recurse as AND and those under getOr as OR; "id" nodes are
     * skipped but their children are still visited.
     */
    private void nestHandleFilter(SQLBuilder sql, EPDMFilter filter, ColumnStorageTable table, ColumnAdapter cad, boolean isAnd, RdQueryComInfo queryComInfo) {
        if (!"id".equalsIgnoreCase(filter.getField())) {
            String dimName = cad.getOriginalDimName(filter.getField());

            if (cad.ContainsInDimFilter(dimName)) {
                handleDimFilter(sql, filter, isAnd, table, cad, queryComInfo);
            } else {
                // The second part of the Metric filter tuple holds its member array; a measure
                // already in it needs no new member or column.
                if (sql.getFilter("Metric") == null
                        || !Arrays.asList((Object[]) sql.getFilter("Metric").p2).contains(dimName)) {
                    if (!sql.isMddx()) {
                        sql.mergeOrAddFilter("Metric", Sets.newHashSet(dimName));
                    }
                    if (!table.containsColumn(dimName)) {
                        table.addMeasureColumn(new SparseColumnStorage(dimName, Object.class, MDDimTypeEnum.MEASURE, getBizModelErDataTypeEnum(queryComInfo, dimName)), false);
                    }

                }

                // Measure conditions are checked on the loaded table rows, not in the cube query.
                if (isAnd) {
                    table.addAndFilter(new ColumnFilter(filter.getQcp(), filter.getValue(), dimName, getBizModelErDataTypeEnum(queryComInfo, dimName)));
                } else {
                    table.addOrFilter(new ColumnFilter(filter.getQcp(), filter.getValue(), dimName, getBizModelErDataTypeEnum(queryComInfo, dimName)));
                }
            }
        }

        if (null != filter.getAnd()) {
            for (EPDMFilter andFilter : filter.getAnd()) {
                nestHandleFilter(sql, andFilter, table, cad, true, queryComInfo);
            }
        }

        if (null != filter.getOr()) {
            for (EPDMFilter andFilter : filter.getOr()) {
                nestHandleFilter(sql, andFilter, table, cad, false, queryComInfo);
            }
        }
    }


    /**
     * Equality and "in" conditions become member sets in the SQL, with values turned into strings
     * by the dimension's data type; every other operator becomes a lazy filter applied to each
     * row.
     */
    private void handleDimFilter(SQLBuilder sql, EPDMFilter filter, boolean isAnd, ColumnStorageTable table, ColumnAdapter cad, RdQueryComInfo queryComInfo) {
        String dimName = cad.getOriginalDimName(filter.getField());
        BizModelErDataTypeEnum dataTypeEnum = getBizModelErDataTypeEnum(queryComInfo, dimName);

        if ("in".equals(filter.getQcp()) || "=".equals(filter.getQcp())) {
            if (isAnd) {
                sql.andFilter(dimName, Sets.newHashSet(MetaDataTransUtil.transFilterValue2StringArr(filter.getValue(), dataTypeEnum)));
            } else {
                sql.orFilter(dimName, Sets.newHashSet(MetaDataTransUtil.transFilterValue2StringArr(filter.getValue(), dataTypeEnum)));
            }
        } else {
            // 其他比较方式采用行级过滤
            sql.addRowLazyFilter(MDDDataFilterFactory.getFilter(cad.isMeasureDim(dimName), dimName, filter.getQcp(), filter.getValue(), dataTypeEnum));
        }
    }

    @Override
    public RdResultSet getQueryStatus(RdQueryComInfo queryComInfo, int page, int bizPageSize) {
        // page is passed straight through as the start offset, unlike queryData, so hasDataInDb's
        // (0, 1) reaches the one-row path in queryCore.
        RdResultSet rs = queryCore(queryComInfo, page, bizPageSize);
        return rs;
    }

    @Override
    public RdResultSet simpleQuery(RdQueryComInfo queryComInfo, int startIndex, int bizPageSize) {
        // This service gives no simple-query result; callers get null.
        return null;
    }

    /**
     * Checks that the cube exists before querying it. Any exception during the check or the probe
     * query is passed on to the caller.
     */
    @Override
    public boolean hasDataInDb(RdQueryComInfo queryComInfo) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(queryComInfo.getModelId());
        BizModelBean bizModel = modelCache.getBizModelById(queryComInfo.getBizModelId());
        String cube = bizModel.getCube();
        // 先判断Cube是否存在
        if (cube == null || !OlapServiceHelper.isExistCube(bizModel.getCube(), queryComInfo.getModelId())) {
            return false;
        }
        // The probe goes through the service chosen by RdServiceFactory and succeeds when at least
        // one row comes back.
        RdResultSet resultSet = RdServiceFactory.getQueryService(queryComInfo).getQueryStatus(queryComInfo, 0, 1);
        return resultSet.getRows().length > 0;
    }

    @Override
    public void queryOlap(RdQueryComInfo queryComInfo, MDResultSetReaderHandler handler) {
        // Validates and builds the SQL as queryCore does, but rows go straight to the handler, so
        // the column filters collected on the table take no effect here.
        ColumnAdapter cad = new ColumnAdapter(false, MetaDataTransUtil.sortRdColumn(queryComInfo));

        if (isInvalidQueryComInfo(queryComInfo, cad)) {
            return;
        }

        ColumnStorageTable table = constructColumnStorageTable(queryComInfo, cad);
        SQLBuilder sql = parseQueryComInfo(queryComInfo, table, cad);

        if (sql.isInValidQuery()) {
            return;
        }

        // No row cap, and null values are kept, unlike the paged path.
        sql.setTop(Integer.MAX_VALUE);
        sql.setIncludeNull(true);

        // 构建元数据
        List<String> cols = new ArrayList<>(8);
        cols.addAll(cad.getNormalDImSet());
        cols.addAll(cad.getExdDimSet());

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(queryComInfo.getModelId());
        BizModelBean bizModel = modelCache.getBizModelById(queryComInfo.getBizModelId());
        if (bizModel.isExtMultiModel() && !bizModel.isMddx()) {
            cols.add("Metric");
        }

        if (bizModel.isMddx()) {
            cols.addAll(Arrays.asList(sql.getMeasures()));
        } else {
            cols.add(DimConstant.MEASURE_KEY);
        }

        RdResultSetMetaData metaData = RdRow.buildMetaData(cols);

        // 查询并逐行交给handler处理
        try (MDResultSetReader reader = OlapServiceHelper.queryDataReader(sql, sql.getCubecatalog(), queryComInfo.getModelId())) {
            while (reader.next()) {
                // With a null handler the reader is still read to the end, and the rows are
                // dropped.
                if (null != handler) {
                    handler.access(reader, cad, metaData);
                }
            }
        }
    }
}
