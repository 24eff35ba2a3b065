/*
 * Builds and runs SQL against one relational table, either resolved from a data model id or named
 * directly in a table request, and returns rows as one page in a list or as an open stream.
 * queryRelationModel and queryTable each resolve a data source and a table, check that the table
 * exists and read its column list, then hand off to queryDataSet. queryDataSet checks the
 * requested fields against those columns and builds the WHERE, GROUP BY, HAVING and ORDER BY
 * clauses with positional parameters. It can also run a count query. The session cache, keyed by
 * the request session, holds a reader whose total is reused by later page requests so the count is
 * skipped once known. Requested names are lowercased, and a column named with an extra leading "f"
 * is preferred over the bare name.
 */
package kd.epm.epbs.business.mservice.helper;

import com.google.common.cache.Cache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.ActiveDbDataSet;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.StringUtils;

public class RDSQueryServiceHelper {

    /**
     * Rejects a request with no select fields before touching the database. The model is looked up
     * first in the form given by EpdmDatamodelEnum, then in "epdm_dm". For the fallback the table
     * name comes from ModelUtils and not from a stored table field.
     */
    public static BizResultDataSet queryRelationModel(Cache<String, BizModelQueryResultReader> sessionCache,
                                                      BizDataModelRequest request, BizModelBean bizModel, boolean isStream) throws SQLException {
        if (CollectionUtils.isEmpty(request.getSelects())) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ResManager.loadKDString("请设置查询字段列表。",
                    "BizModelQueryServiceHelper_2", "epm-epbs-business", new Object[0]));
        }
        // The total stays 0 for a stream, or when the session has no cached reader yet. A zero
        // total later makes queryDataSet run the count query when counting is requested.
        int total = 0;
        //分页查询，获取总数
        if (!isStream) {
            BizModelQueryResultReader reader = sessionCache.getIfPresent(request.getSession());
            if (null != reader) {
                total = reader.getTotal();
            }
        }
        Long dataModel = bizModel.getDataModelId();
        QFilter qFilter = new QFilter("id", "=", dataModel);
        DynamicObject modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                //模型Id，模型编码，模型表，模型数据库类型
                "id,number,table,type", new QFilter[]{qFilter});
        // Records which form answered the lookup, which decides at the branch below how the table
        // name is obtained.
        boolean isEPMModel = true;
        if (null == modelObject) {
            //模型Id，模型编码，模型数据库类型
            modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
            isEPMModel = false;
        }
        if (modelObject == null) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, String.format(ResManager.loadKDString("不存在ID为%1$s的数据模型。",
                    "BizModelQueryServiceHelper_3", "epm-epbs-business", new Object[0]), dataModel));
        }
        //根据连接号，获取连接详情，初始化相关数据源
        String linkNumber = EPDMConstant.getDatabaseLink(modelObject.getLong("id"));
        // The route key and the link configuration found through the model id together pick the
        // data source.
        String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
        DynamicObject cfg = EPDMConstant.getLink(linkNumber, true,true);
        AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
        if (null == ds) {
            throw new EpbsDBException(DataEngineErrorCode.ODS_1000, String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。",
                    "BizModelQueryServiceHelper_4", "epm-epbs-business", new Object[0]), cfg.get("name"), cfg.get("number")));
        }
        String table;
        if (isEPMModel) {
            table = EpdmDatamodelEnum.table.getString(modelObject);
        } else {
            table = ModelUtils.getTableFormModel(modelObject, ds);
        }
        // The table name is normalised once here, so the existence check, the column list and the
        // SQL all use the same form.
        table = DbQueryUtils.lowTable(table);
        if (!ds.tableExists(table, null)) {
            throw new EpbsDBException(DataEngineErrorCode.ODS_1000, String.format(ResManager.loadKDString("“%s”表/视图在当前连接配置中不存在。",
                    "BizModelQueryServiceHelper_5", "epm-epbs-business", new Object[0]), table));
        }
        // This column list is the one set against which every select, group, order, filter and
        // having field is checked downstream.
        List<String> cols = DbMetaDataUtils.columnList(ds, table);
        return queryDataSet(sessionCache, request, ds, table, total, cols, isStream);
    }

    /**
     * Uses the request's link configuration when one is given, otherwise the default data source
     * for the request's route. When no select fields are given, the request is filled in place
     * with every column of the table, each aliased to itself.
     */
    public static BizResultDataSet queryTable(Cache<String, BizModelQueryResultReader> sessionCache,
                                              BizTableRequest request, boolean isStream) throws SQLException {
        int total = 0;
        if (!isStream) {
            BizModelQueryResultReader reader = sessionCache.getIfPresent(request.getSession());
            if (null != reader) {
                total = reader.getTotal();
            }
        }
        AbsDataSource ds;
        if (!StringUtils.isEmpty(request.getLink())) {
            DynamicObject cfg = EPDMConstant.getLink(request.getLink(), true,true);
            ds = DbQueryUtils.getDataSource(cfg, request.getDbRout());
        } else {
            ds = EpbsDataSourceFactory.getDataSource(request.getDbRout(), false);
        }
        if (null == ds) {
            throw new EpbsDBException(DataEngineErrorCode.ODS_1000, String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。",
                    "BizModelQueryServiceHelper_4", "epm-epbs-business", new Object[0]), request.getDbRout(), request.getLink()));
        }
        String table = request.getTable();
        table = DbQueryUtils.lowTable(table);
        // An empty table name is rejected before the existence check, with the same message as a
        // missing table.
        if (StringUtils.isEmpty(table) || !ds.tableExists(table, null)) {
            throw new EpbsDBException(DataEngineErrorCode.ODS_1000, String.format(ResManager.loadKDString("“%s”表/视图在当前连接配置中不存在。",
                    "BizModelQueryServiceHelper_5", "epm-epbs-business", new Object[0]), table));
        }
        List<String> cols = DbMetaDataUtils.columnList(ds, table);
        if (CollectionUtils.isEmpty(request.getSelects())) {
            // Mutates the caller's request, so the filled selects stay on it after the call.
            request.setSelects(new ArrayList<>(8));
            for (String col : cols) {
                request.getSelects().add(new BizDataModelRequest.SelectField(col, col));
            }
        }
        return queryDataSet(sessionCache, request, ds, table, total, cols, isStream);
    }

    /**
     * The shared params list is passed to QFilterUtil.toString, so bound values from successive
     * WHERE and HAVING clauses pile up in the order the clauses are built. This order must match
     * the order of placeholders in the final SQL.
     */
    private static String buildCondition(QFilter filter, List<Object> params) {
        return QFilterUtil.toString(true, filter, params);
    }

    private static BizResultDataSet queryDataSet(Cache<String, BizModelQueryResultReader> sessionCache,
                                                 BizDataModelRequest request,
                                                 AbsDataSource ds, String table, int total, List<String> cols, boolean isStream) {
        //默认选择一个主键ID
        if (!request.isIgnoreId() && !request.hasId() && QFilterUtil.contains(cols, "fid")) {
            // The bare name "id" is enough here because the select loop below maps it to the "fid"
            // column through the f-prefix rule.
            request.getSelects().add(new BizDataModelRequest.SelectField("id", "id"));
        }

        // A stream reads one page, so the page size is raised to the requested top. For example,
        // top 5000 with page size 1000 gives page size 5000.
        if (isStream && request.getTop() > request.getPager().getPageSize()) {
            request.getPager().setPageSize(request.getTop());
        }
        if (isStream) {
            // Streams never run a count, so the count branches below are skipped for them.
            request.setNeedCount(false);
        }

        // Group and order fields are validated before any SQL is built, so an unknown field throws
        // before the database is queried.
        StringJoiner groupFields = buildGroupFields(request, cols);
        //默认 ASC
        String orderBy = buildOrderFields(request, cols).toString();
        boolean defOrderBy = false;
        // With no requested order, rows are sorted by the first primary key column, if the table
        // has one. The defOrderBy flag lets the aggregate path drop that order, since the key
        // column need not be among the grouped columns.
        if (StringUtils.isEmpty(request.getOrderBy())) {
            //使用主键排序
            List<String> primaryKeys = DbQueryUtils.getPrimaryKeys(ds, table);
            if (!CollectionUtils.isEmpty(primaryKeys)) {
                orderBy = " ORDER BY " + primaryKeys.get(0);
                defOrderBy = true;
            }
        } else {
            // buildOrderFields returns only "field DIR" pairs, so the ORDER BY keyword is added
            // here unless the string already carries it.
            if (!orderBy.trim().toUpperCase(Locale.ROOT).startsWith("ORDER BY")) {
                orderBy = " ORDER BY " + orderBy;
            }
        }
        //查询条件
        StringBuilder condition = new StringBuilder();
        List<Object> linkedParams = new LinkedList<>();
        if (!CollectionUtils.isEmpty(request.getFilters())) {
            // Called for its effect on the request's filters, with the column list, before each
            // filter is rendered to SQL.
            QFilterUtil.toDbQFilters(request.getFilters(), cols);
            for (QFilter filter : request.getFilters()) {
                String cc = buildCondition(filter, linkedParams);
                // Each filter is wrapped in parentheses so an OR inside one filter cannot bind
                // across filters. For example, filters a and b give " WHERE (a) AND (b)".
                if (condition.length() == 0) {
                    condition.append(" WHERE (").append(cc).append(")");
                } else {
                    condition.append(" AND (").append(cc).append(")");
                }
            }
        }
        Object[] params = null;
        // params stays null when no filter bound any value.
        if (!linkedParams.isEmpty()) {
            params = new Object[linkedParams.size()];
            int i = 0;
            for (Object o : linkedParams) {
                params[i++] = o;
            }
        }


        String sql;
        // A non-empty group list switches to an aggregate query whose select list is the grouped
        // columns followed by the function columns.
        if (groupFields.length() > 0) {
            //聚合查询
            StringBuilder funcFields = buildFuncFields(request, cols);
            // Grouping without at least one aggregate function column is rejected.
            if (funcFields.length() < 1) {
                throw new EpbsDBException(DataEngineErrorCode.RDS_1000, ResManager.loadKDString("请正确设置聚合字段函数和字段名称。", "RDSQueryServiceHelper_1", "epm-epbs-business", new Object[0]));
            }
            String groupBy = " GROUP BY " + groupFields;
            if (defOrderBy) {
                orderBy = "";
            }
            StringBuilder having = new StringBuilder();
            if (!CollectionUtils.isEmpty(request.getHaving())) {
                // HAVING may name select aliases as well as table columns, so both are offered to
                // the filter conversion.
                List<String> columns = new ArrayList<>(cols);
                for (BizDataModelRequest.SelectField f : request.getSelects()) {
                    columns.add(f.getAlias());
                }
                QFilterUtil.toDbQFilters(request.getHaving(), columns);
                for (QFilter filter : request.getHaving()) {
                    String hc = buildCondition(filter, linkedParams);
                    if (having.length() == 0) {
                        // The first HAVING condition is not wrapped in parentheses. Each later one
                        // is wrapped and joined with AND.
                        having.append(" HAVING ").append(hc);
                    } else {
                        having.append(" AND (").append(hc).append(")");
                    }
                }
                groupBy = groupBy + having;
                if (!linkedParams.isEmpty()) {
                    // Rebuilt because the HAVING values were appended after the WHERE values, and
                    // the earlier array holds only the WHERE values.
                    params = linkedParams.toArray();
                }
            }
            sql = DbQueryUtils.buildSelectSQl(ds, table, groupFields + "," + funcFields, condition.toString(), groupBy,
                    orderBy, request.getPager().getPageSize(), request.getPager().getCurrPage(), "");
            if (request.isNeedCount()) {
                // The count runs when no total is known yet or when only the count is wanted. A
                // fresh reader with no data set is cached before counting. Its total is set only
                // for a positive count, so a zero count leaves the reader's default.
                if (total < 1 || request.isCountOnly()) {
                    String countSql = DbQueryUtils.buildCountSQl(ds, table, groupFields + "," + funcFields, condition.toString(), groupBy, "");
                    BizModelQueryResultReader resultReader = new BizModelQueryResultReader(null);
                    sessionCache.put(request.session(), resultReader);
                    int count = DbQueryUtils.count(ds, countSql, params);
                    if (count > 0) {
                        resultReader.setTotal(count);
                    }
                }
            }
        } else {
            //普通查询
            StringJoiner selectFields = new StringJoiner(",");
            // Tracks columns already selected. The first use of a column is selected bare, and
            // each repeat is aliased so result names do not clash. For example, "amount" twice
            // with alias "amt2" on the second gives "famount,famount AS amt2" when famount exists.
            Map<String, Integer> keyMap = new HashMap<>(8);
            for (BizDataModelRequest.SelectField f : request.getSelects()) {
                // Null entries and entries without a name are skipped, not rejected.
                if (null == f || StringUtils.isEmpty(f.getName())) {
                    continue;
                }
                String field = f.getName().trim().toLowerCase(Locale.ROOT);
                String fField = "f" + field;
                if (QFilterUtil.contains(cols, fField)) {
                    field = fField;
                }

                if (QFilterUtil.contains(cols, field)) {
                    if (keyMap.containsKey(field)) {
                        selectFields.add(field + " AS " + checkIdentifier(f.getAlias()));
                    } else {
                        selectFields.add(field);
                        keyMap.put(field, 1);
                    }

                } else {
                    // Any named select field that matches no column, with or without the "f"
                    // prefix, aborts the query.
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, String.format(ResManager.loadKDString("“%s”字段在当前模型中不存在。", "BizModelQueryServiceHelper_6", "epm-epbs-business", new Object[0]), f.getName()));
                }
            }
            sql = DbQueryUtils.buildSelectSQl(ds, table, selectFields.toString(), condition.toString(), null,
                    orderBy, request.getPager().getPageSize(), request.getPager().getCurrPage(), "");
            if (request.isNeedCount()) {
                if (total < 1 || request.isCountOnly()) {
                    String countSql = DbQueryUtils.buildCountSQl(ds, table, selectFields.toString(), condition.toString(), null, "");
                    BizModelQueryResultReader resultReader = new BizModelQueryResultReader(null);
                    // A stream never caches the count reader. It reaches here only if needCount
                    // was left true, which the earlier reset prevents.
                    if (!isStream) {
                        sessionCache.put(request.session(), resultReader);
                    }
                    int count = DbQueryUtils.count(ds, countSql, params);
                    if (count > 0) {
                        resultReader.setTotal(count);
                    }
                }
            }
        }
        // A count-only request returns an empty result. The count itself stays in the cached
        // reader for the caller to read.
        if (request.isCountOnly()) {
            return new BizResultDataSet(null, new ArrayList<>(1));
        }
        if (isStream) {
            return queryStream(request, ds, table, sql, params);
        }
        // The reader is read back from the cache so queryList can update the total it holds.
        return queryList(sessionCache.getIfPresent(request.session()), request, ds, sql, params);
    }

    /**
     * Builds the aggregate part of the select list. Any "count" function becomes COUNT(1) whatever
     * the field, with an alias defaulting to "f" plus the name, or "f_sys_count" when there is no
     * name. Other functions need a matching column and a non-empty function, and fields without a
     * function are skipped. For example, func "sum", name "Amount", no alias and a famount column
     * give " sum(famount) AS famount". Function names and aliases are spliced into the SQL, so
     * each passes checkIdentifier.
     */
    private static StringBuilder buildFuncFields(BizDataModelRequest request, List<String> cols) {
        StringBuilder funcFields = new StringBuilder();
        for (BizDataModelRequest.SelectField f : request.getSelects()) {
            if (null == f) {
                continue;
            }
            if ("count".equalsIgnoreCase(f.getFunc())) {
                String field;
                if (!StringUtils.isEmpty(f.getName())) {
                    field = "f" + f.getName().trim().toLowerCase(Locale.ROOT);
                } else {
                    field = "f_sys_count";
                }
                if (StringUtils.isEmpty(f.getAlias())) {
                    // The default alias is written back to the select field, so later HAVING
                    // conversion and row metadata see it.
                    f.setAlias(field);
                }
                checkIdentifier(f.getAlias());
                if (funcFields.length() == 0) {
                    funcFields.append(" COUNT(1) AS ").append(f.getAlias());
                } else {
                    funcFields.append(",").append(" COUNT(1) AS ").append(f.getAlias());
                }
                continue;
            }
            if (StringUtils.isEmpty(f.getName())) {
                continue;
            }
            String field = f.getName().trim().toLowerCase(Locale.ROOT);
            String fField = "f" + field;
            if (QFilterUtil.contains(cols, fField)) {
                field = fField;
            }
            if (QFilterUtil.contains(cols, field)) {
                if (!StringUtils.isEmpty(f.getFunc())) {
                    String alias = f.getAlias();
                    if (StringUtils.isEmpty(alias)) {
                        alias = field;
                    }
                    checkIdentifier(f.getFunc());
                    checkIdentifier(alias);
                    if (funcFields.length() == 0) {
                        funcFields.append(" ").append(f.getFunc()).append("(").append(field).append(") AS ").append(alias);
                    } else {
                        funcFields.append(", ").append(f.getFunc()).append("(").append(field).append(") AS ").append(alias);
                    }
                }
            }
        }
        return funcFields;
    }

    /**
     * Accepts only non-empty names made of letters, digits and underscore, where
     * Character.isLetterOrDigit also admits non-ASCII letters. Anything else throws. The name is
     * returned so the check can be used inline.
     */
    private static String checkIdentifier(String name) {
        boolean valid = !StringUtils.isEmpty(name);
        for (int i = 0; valid && i < name.length(); i++) {
            char c = name.charAt(i);
            valid = Character.isLetterOrDigit(c) || c == '_';
        }
        if (!valid) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Invalid select field name: " + name);
        }
        return name;
    }

    /**
     * Splits the comma list, trims and lowercases each part, and prefers the "f"-prefixed column.
     * For example, "Org,period" gives "forg,fperiod" when both exist. An unknown part throws with
     * the name as the caller wrote it.
     */
    private static StringJoiner buildGroupFields(BizDataModelRequest request, List<String> cols) {
        StringJoiner groupFields = new StringJoiner(",");
        if (!StringUtils.isEmpty(request.getGroup())) {
            String[] split = request.getGroup().split(",");
            for (String f : split) {
                if (StringUtils.isEmpty(f)) {
                    continue;
                }
                String field = f.trim().toLowerCase(Locale.ROOT);
                String fField = "f" + field;
                if (QFilterUtil.contains(cols, fField)) {
                    groupFields.add(fField);
                } else if (QFilterUtil.contains(cols, field)) {
                    groupFields.add(field);
                } else {
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, String.format(ResManager.loadKDString("“%s”字段在当前模型中不存在。", "BizModelQueryServiceHelper_6", "epm-epbs-business", new Object[0]), f));
                }
            }
        }
        return groupFields;
    }

    /**
     * Each comma part is split at its first space. The text after it yields DESC only when it is
     * exactly "desc" in any case, and anything else yields ASC. For example, "Amount desc,date"
     * gives "famount DESC,fdate ASC" when both f-columns exist.
     */
    private static StringJoiner buildOrderFields(BizDataModelRequest request, List<String> cols) {
        StringJoiner orderFields = new StringJoiner(",");
        if (!StringUtils.isEmpty(request.getOrderBy())) {
            String[] split = request.getOrderBy().split(",");
            for (String f : split) {
                if (StringUtils.isEmpty(f)) {
                    continue;
                }
                String field = f.trim();
                int pos = field.indexOf(" ");
                String sort = " ASC";
                if (pos > 0) {
                    //只允许 ASC / DESC
                    sort = "DESC".equalsIgnoreCase(field.substring(pos).trim()) ? " DESC" : " ASC";
                    field = field.substring(0, pos).toLowerCase(Locale.ROOT);
                } else {
                    field = field.toLowerCase(Locale.ROOT);
                }
                String fField = "f" + field;
                if (QFilterUtil.contains(cols, fField.trim())) {
                    orderFields.add(fField + sort);
                } else if (QFilterUtil.contains(cols, field.trim())) {
                    orderFields.add(field + sort);
                } else {
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, String.format(ResManager.loadKDString("“%s”字段在当前模型中不存在。", "BizModelQueryServiceHelper_6", "epm-epbs-business", new Object[0]), f));
                }
            }
        }
        return orderFields;
    }

    /**
     * Returns null when the query yields no DataSet. An ActiveDbDataSet's open connection,
     * statement and result set are passed to the result as they are. Table requests take row
     * metadata from the table, and model requests take it from their select fields.
     */
    private static BizResultDataSet queryStream(BizDataModelRequest request, AbsDataSource ds, String table, String sql, Object[] params) {
        DataSet dataSet = DbQueryUtils.queryBizResultDataSet(ds, sql, params);
        if (null == dataSet) {
            return null;
        }
        if (request instanceof BizTableRequest) {
            if (dataSet instanceof ActiveDbDataSet) {
                ActiveDbDataSet activeDbDataSet = (ActiveDbDataSet) dataSet;
                return new BizResultDataSet(activeDbDataSet.getConn(), activeDbDataSet.getStmt(), activeDbDataSet.getRs(),
                        request.buildRowMeta(ds, table));
            } else {
                return new BizResultDataSet(dataSet, request.buildRowMeta(ds, table));
            }
        } else {
            if (dataSet instanceof ActiveDbDataSet) {
                ActiveDbDataSet activeDbDataSet = (ActiveDbDataSet) dataSet;
                return new BizResultDataSet(activeDbDataSet.getConn(), activeDbDataSet.getStmt(), activeDbDataSet.getRs(),
                        request.buildRowMeta());
            } else {
                return new BizResultDataSet(dataSet, request.buildRowMeta());
            }
        }
    }

    /**
     * Keeps the cached total in step with the page just read. An empty page sets it to 0. A
     * non-empty page sets it to the row count only while the total is still 0. For example, no
     * count run and 37 rows gives a total of 37.
     */
    private static BizResultDataSet queryList(BizModelQueryResultReader reader, BizDataModelRequest request,
                                              AbsDataSource ds, String sql, Object[] params) {
        List<Map<String, Object>> mapList = DbQueryUtils.select(ds, sql, params);
        if (null != reader) {
            if (CollectionUtils.isNotEmpty(mapList)) {
                if (reader.getTotal() == 0) {
                    reader.setTotal(mapList.size());
                }
            } else {
                reader.setTotal(0);
            }
        }
        if (request instanceof BizTableRequest) {
            return new BizResultDataSet(mapList, request.toMapSelectField());
        } else {
            return new BizResultDataSet(request.buildRowMeta(), mapList);
        }
    }
}
