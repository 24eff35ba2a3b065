/*
 * Turns a relation query definition into a data model request, sends it through DataModelMsHelper,
 * and maps the response rows back into RdRow arrays. queryData and getQueryStatus follow the same
 * path: buildQueryRequest, then the helper call, then buildQueryResult. buildTableField records
 * number-to-column pairs in the query's field mapping while the request is built. buildQueryResult
 * later inverts that mapping to rename response keys back to field numbers, and populate then
 * reads each column in metadata order. The metaData field is shared state: populate sets it and
 * getEdRow reads it, so rows are laid out by the last metadata handed to populate.
 */
package kd.epm.epbs.business.relation;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.DataModelMsHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMGroup;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdComInfo;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 关系数据查询服务
 */
public class RdQueryService implements IRdQueryService {
    /**
     * Column layout read by getEdRow; populate replaces it only when it is given non-null
     * metadata, otherwise the previous layout stays in use.
     */
    protected RdResultSetMetaData metaData;
    protected final static WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(RdQueryService.class);

    public void setMetaData(RdResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Converts raw rows into RdRow objects in the same order; a null or empty list yields an empty
     * array without touching the stored metadata.
     */
    public RdRow[] populate(RdQueryComInfo queryComInfo, List<Map<String, Object>> dblist, RdResultSetMetaData metaData) {
        if (CollectionUtils.isEmpty(dblist)) {
            return new RdRow[0];
        }
        if (null != metaData) {
            this.setMetaData(metaData);
        }
        RdRow[] rows = new RdRow[dblist.size()];
        boolean needSum = queryComInfo.isNeedSum();
        for (int i = 0; i < dblist.size(); i++) {
            Map<String, Object> dbrow = dblist.get(i);
            RdRow row = this.getEdRow(queryComInfo, dbrow, null);
            if (!needSum) {
                // The primary key is read only for non-summed queries, using the key produced by
                // convertNumber(ID_FIELD); summed rows keep no key.
                row.setPkId(IDUtils.toLong(dbrow.get(queryComInfo.convertNumber(ID_FIELD))));
            }
            rows[i] = row;
        }
        return rows;
    }

    /**
     * Any exception from building, sending or mapping is logged and rethrown as KDBizException,
     * with the original message placed into the localized text.
     */
    @Override
    public RdResultSet getQueryStatus(RdQueryComInfo queryComInfo, int page, int bizPageSize) {
        try {
            EPDMDataResponse<Map<String, Object>> result = new DataModelMsHelper().getQueryStatus(buildQueryRequest(queryComInfo, page, bizPageSize));
            return buildQueryResult(result, queryComInfo);
        } catch (Exception e) {
            LOG.error(e);
            String errorMsg = ResManager.loadKDString("关系数据查询失败：%s。", "RdQueryService_1", "epm-epbs-business", new Object[0]);
            throw new KDBizException(String.format(errorMsg, e.getMessage()));
        }
    }

    @Override
    public RdResultSet simpleQuery(RdQueryComInfo queryComInfo, int startIndex, int bizPageSize) {
        return null;
    }

    @Override
    public boolean hasDataInDb(RdQueryComInfo queryComInfo) {
        // Asks for page 0 with a page size of 1, which is enough to tell whether any row
        // exists. Any failure, including a query error, is passed on to the caller.
        RdResultSet resultSet = RdServiceFactory.getQueryService(queryComInfo).getQueryStatus(queryComInfo, 0, 1);
        return resultSet.getRows().length > 0;
    }

    @Override
    public void queryOlap(RdQueryComInfo queryComInfo, MDResultSetReaderHandler handler) {
    }

    /**
     * Same request and result path as getQueryStatus, but sent through the helper's queryData
     * call, with the same error wrapping.
     */
    @Override
    public RdResultSet queryData(RdQueryComInfo queryComInfo, int page, int bizPageSize) {
        try {
            EPDMDataResponse<Map<String, Object>> result = new DataModelMsHelper().queryData(buildQueryRequest(queryComInfo, page, bizPageSize));
            return buildQueryResult(result, queryComInfo);
        } catch (Exception e) {
            LOG.error(e);
            String errorMsg = ResManager.loadKDString("关系数据查询失败：%s。", "RdQueryService_1", "epm-epbs-business", new Object[0]);
            throw new KDBizException(String.format(errorMsg, e.getMessage()));
        }
    }

    @Override
    public RdResultSet queryDataExt(RdQueryComInfo queryComInfo, int startIndex, int bizPageSize) {
        // A start index below 1 becomes 1, so 0 or -3 both ask for page 1; the value is then
        // passed on as the page number.
        if (startIndex < 1) {
            startIndex = 1;
        }
        return queryData(queryComInfo, startIndex, bizPageSize);
    }

    protected RdRow getEdRow(RdQueryComInfo queryComInfo, Map<String, Object> dbrow, BiPredicate<RdRow, String> defaultValue) {
        // Walks the metadata columns in order, so each value lands at its column's position and
        // every column gets exactly one value.
        RdRow row = new RdRow(metaData);
        for (RdColumn edColumn : metaData.getColMetaDatas()) {
            // Summed queries look up the column's md name directly, others its converted number;
            // when that key is absent the raw md name is tried, and null is stored if neither
            // exists.
            String key = queryComInfo.isNeedSum() ? edColumn.getMdName() : queryComInfo.convertNumber(edColumn.getMdName());
            if (dbrow.containsKey(key)) {
                row.addValue(dbrow.get(key));
            } else {
                row.addValue(dbrow.getOrDefault(edColumn.getMdName(), null));
            }
        }
        return row;
    }

    /**
     * 根据查询定义构建查询请求
     */
    protected EPDMDataRequest buildQueryRequest(RdQueryComInfo queryComInfo, int page, int bizPageSize) {
        // The size is set only for a positive page size, so 0 or a negative value leaves the
        // request's own default; gotopage is always true.
        EPDMDataRequest request = new EPDMDataRequest();
        request.setApp(queryComInfo.getAppId());
        request.setModel(IDUtils.toString(queryComInfo.getDataModelId()));
        if (bizPageSize > 0) {
            request.setSize(bizPageSize);
        }
        request.setPage(page);
        request.setGotopage(true);
        request.setFilters(buildQueryFilter(queryComInfo));
        request.setOrds(buildQueryOrder(queryComInfo));

        if (queryComInfo.getPermQFilter() != null) {
            // The permission filter travels separately from the ordinary filters as a serialized
            // string.
            request.setExtFilter(queryComInfo.getPermQFilter().toSerializedString());
        }

        // For grouped queries the group fields are converted and each selected number is turned
        // into its table column; a null or empty select list is passed through unchanged.
        if (queryComInfo.getGroup() != null) {
            request.setGroup(buildQueryGroup(queryComInfo.getGroup(), queryComInfo));
            if (null == queryComInfo.getSelects() || queryComInfo.getSelects().isEmpty()) {
                request.setSelectFields(queryComInfo.getSelects());
            } else {
                List<String> selects = new ArrayList<>(8);
                for (String number : queryComInfo.getSelects()) {
                    selects.add(this.buildTableField(number, queryComInfo));
                }
                request.setSelectFields(selects);
            }
        }
        // Custom selects are applied after the group block, so when both apply this list replaces
        // the one set above.
        if (queryComInfo.isCustomSelect() && null != queryComInfo.getSelects()) {
            if (queryComInfo.getSelects().isEmpty()) {
                request.setSelectFields(queryComInfo.getSelects());
            } else {
                List<String> selects = new ArrayList<>(8);
                for (String number : queryComInfo.getSelects()) {
                    selects.add(this.buildTableField(number, queryComInfo));
                }
                request.setSelectFields(selects);
            }
        }
        request.setJoinFilters(queryComInfo.getJoinFilter());
        request.setCache(queryComInfo.isCache() ? "Y" : "N");
        request.setDistinctFields(queryComInfo.getDistinctFields());
        // Each field with a dimension ID goes into dims; a field without one, with no relation
        // type and a data type other than STRING, ENUMTP or DATETIME goes into metrics; the rest
        // go into neither. buildTableField also registers every such field in the field mapping.
        if (null != queryComInfo.getRelationModelBean()) {
            request.setDims(new HashSet<>(queryComInfo.getRelationModelBean().getBizModelDimCollection().size()));
            request.setMetrics(new HashSet<>(queryComInfo.getRelationModelBean().getBizModelDimCollection().size()));

            queryComInfo.getRelationModelBean().getBizModelDimCollection().forEach(f -> {
                BizModelFieldBean rfb = (BizModelFieldBean) f;
                String field = buildTableField(rfb.getNumber(), queryComInfo);
                if (IDUtils.isNotNull(rfb.getDimensionId())) {
                    request.getDims().add(field);
                } else if (rfb.getRelationType() == RelationTypeEnum.NOTHING && (rfb.getDataType() != BizModelErDataTypeEnum.STRING &&
                        rfb.getDataType() != BizModelErDataTypeEnum.ENUMTP && rfb.getDataType() != BizModelErDataTypeEnum.DATETIME)) {
                    request.getMetrics().add(field);
                }
            });
        }
        //自定义where条件
        if (StringUtils.isNotBlank(queryComInfo.getCustomWhere())) {
            request.setCustomWhere(queryComInfo.getCustomWhere());
        }
        return request;
    }

    protected String buildTableField(String number, RdComInfo rdComInfo) {
        // Lowercases with Locale.ROOT and prefixes "f", so "Amount" becomes "famount" regardless
        // of the server locale.
        String field = "f" + number.toLowerCase(Locale.ROOT);
        // An existing mapping for the number is kept, so the map can hold a different column than
        // the one returned here.
        if (null != rdComInfo && null != rdComInfo.getFieldMapping() && !rdComInfo.getFieldMapping().containsKey(number)) {
            rdComInfo.getFieldMapping().put(number, field);
        }
        return field;
    }

    protected EPDMGroup buildQueryGroup(EPDMGroup epdmGroup, RdComInfo rdComInfo) {
        // Fields are split on commas without trimming and converted with the query's context,
        // while the group param below is converted with a null context.
        String fieldsNew = Arrays.stream(epdmGroup.getFields().split(",")).map(v -> BizModelErInitHelper.convertFieldName(v, rdComInfo)).collect(Collectors.joining(","));

        Map<String, String> alias = new HashMap<>(4);
        String fieldsGroupNew = Arrays.stream(epdmGroup.getParam().split(",")).map(v -> {
            String field = BizModelErInitHelper.convertFieldName(v, null);
            // Aliases are re-keyed from the original param name to its converted name, so the new
            // group looks them up by converted field.
            if (null != epdmGroup.getAlias() && epdmGroup.getAlias().containsKey(v)) {
                alias.put(field, epdmGroup.getAlias().get(v));
            }
            return field;
        }).collect(Collectors.joining(","));

        // Each alias is mapped to its lowercase form, e.g. "SumAmt" to "sumamt", so that
        // buildQueryResult renames a response column "sumamt" back to "SumAmt".
        if (null != rdComInfo.getFieldMapping() && null != epdmGroup.getAlias() && !epdmGroup.getAlias().isEmpty()) {
            epdmGroup.getAlias().forEach((k, v) -> {
                rdComInfo.getFieldMapping().put(v, v.toLowerCase(Locale.ROOT));
            });
        }
        return new EPDMGroup(fieldsNew, fieldsGroupNew, epdmGroup.getAction(), alias);
    }

    /**
     * 组装返回数据
     */
    protected RdResultSet buildQueryResult(EPDMDataResponse<Map<String, Object>> result, RdQueryComInfo queryComInfo) {
        // Builds the result set from the response: rows are renamed and populated, then the pager
        // and field mapping are copied over, and report queries log their group and where clause.
        RdResultSet re = new RdResultSet();
        re.setMetaData(queryComInfo);
        String pkId = queryComInfo.convertNumber(ID_FIELD);
        if (null != queryComInfo.getFieldMapping() && result.getData() instanceof List) {
            List<Map<String, Object>> rows = new ArrayList<>(8);
            // Inverts the field mapping from column to number; if two numbers share a column, the
            // one visited last wins.
            Map<String, String> swappedMap = new HashMap<>(8);
            queryComInfo.getFieldMapping().forEach((k, v) -> {
                swappedMap.put(v, k);
            });

            for (Map<String, Object> r : (List<Map<String, Object>>) (List) result.getData()) {
                Map<String, Object> row = new HashMap<>();
                // Keys without a mapping are kept under their original name.
                r.forEach((k, v) -> row.put(swappedMap.getOrDefault(k, k), v));

                // Each selected number is also copied from its mapped column, e.g. select "Amount"
                // mapped to "famount" takes r.get("famount"); a missing column gives a null entry.
                if (null != queryComInfo.getSelects() && !queryComInfo.getSelects().isEmpty()) {
                    for (String key : queryComInfo.getSelects()) {
                        String k = queryComInfo.getFieldMapping().getOrDefault(key, key);
                        row.put(key, r.get(k));
                    }
                }
                // The primary key is copied under its own key without renaming so that populate
                // can find it.
                row.put(pkId, r.get(pkId));
                rows.add(row);
            }
            re.setRows(this.populate(queryComInfo, rows, re.getMetaData()));
        } else {
            // Without a field mapping, or when the data is not a list, the response data goes to
            // populate as it is.
            re.setRows(this.populate(queryComInfo, (List) result.getData(), re.getMetaData()));
        }
        re.setPager(result.getPager());
        re.setFieldMapping(queryComInfo.getFieldMapping());
        if (queryComInfo.isReport()) {
            if (queryComInfo.getGroup() != null) {
                LOG.info("report_query_group:" + queryComInfo.getGroup().getFields() + "," + queryComInfo.getGroup().getAction() + "(" + queryComInfo.getGroup().getParam() + ")");
            }
            LOG.info("report_query_where:" + result.getWhere());
        }
        // The full row set is the same array as the current rows.
        re.setRowsAll(re.getRows());
        return re;
    }

    /**
     * 构建查询条件
     */
    protected List<EPDMFilter> buildQueryFilter(RdQueryComInfo queryComInfo) {
        // Each filter entry with values becomes an "in" filter on its converted number; entries
        // with an empty value array or no field bean are skipped. A custom filter, when present,
        // is appended last.
        List<EPDMFilter> filters = Lists.newArrayList();
        Map<String, Object[]> queryFilters = queryComInfo.getFilter();
        if (MapUtils.isNotEmpty(queryFilters)) {
            for (Map.Entry<String, Object[]> e : queryFilters.entrySet()) {
                if (ArrayUtils.isEmpty(e.getValue())) {
                    continue;
                }
                EPDMFilter filter = new EPDMFilter(queryComInfo.convertFilterNumber(e.getKey()), "in", e.getValue());

                BizModelFieldBean fieldBean = queryComInfo.getFieldBean(e.getKey());
                if (fieldBean == null) {
                    continue;
                }
                BizModelErDataTypeEnum type = queryComInfo.getFieldType(fieldBean);

                // Fields that need default-value data also match the type's default value, or null
                // when the type has none, joined to the "in" filter by OR.
                if (queryComInfo.isNeedDefValueData(e.getKey())) {
                    if (null != type.getDefValue()) {
                        filter.or(new EPDMFilter(queryComInfo.convertFilterNumber(e.getKey()), "=", type.getDefValue()));
                    } else {
                        filter.or(new EPDMFilter(queryComInfo.convertFilterNumber(e.getKey()), "is null", null));
                    }
                }

                // Dimension fields that are not connected also match by prefix on the template
                // area info, e.g. "A01" becomes like "A01%".
                if (!fieldBean.getIsconnect() && IDUtils.isNotNull(fieldBean.getDimensionId()) && StringUtils.isNotEmpty(queryComInfo.getTemplateaAreaInfo())) {
                    filter.or(new EPDMFilter(queryComInfo.convertFilterNumber(e.getKey()), "like", queryComInfo.getTemplateaAreaInfo() + "%"));
                }

                filters.add(filter);
            }
        }
        if (null != queryComInfo.getCustomFilter()) {
            filters.add(queryComInfo.toEPDMFilter(queryComInfo.getCustomFilter()));
        }
        return filters;
    }

    /**
     * 获取排序信息
     */
    protected List<EPDMOrder> buildQueryOrder(RdQueryComInfo queryComInfo) {
        // Given orders have their field names converted and keep their direction; with no orders
        // the result is sorted by the ID column ascending.
        if (CollectionUtils.isNotEmpty(queryComInfo.getOrders())) {
            List<EPDMOrder> orders = new ArrayList<>(4);
            for (EPDMOrder ord : queryComInfo.getOrders()) {
                orders.add(new EPDMOrder(BizModelErInitHelper.convertFieldName(ord.getField(), null), ord.getValue()));
            }
            return orders;
        }
        return Lists.newArrayList(new EPDMOrder(ErTableColEnum.ID.getCode(), "asc"));
    }

}
