// Stand-in for the data-model application's DataModelService (epdm): queries a data model's table in the H2 database as the request describes it.
package kd.epm.epdm.mservice;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.database.EpdmWhere;

/**
 * A request names its data model by id; the table is the model's. Its filters, group, order and
 * page (1-based, of size rows) become one SELECT; the rows come back as maps of column to value
 * with the pager's total. getQueryId keeps a request under a query id that queryData runs.
 */
public class DataModelServiceImpl {

    private static final Map<Long, EPDMDataRequest> QUERIES = new ConcurrentHashMap<>();

    private static final AtomicLong QUERY_IDS = new AtomicLong();

    public EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest request) {
        long qid = QUERY_IDS.incrementAndGet();
        QUERIES.put(qid, request);
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(200, "");
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put("qid", qid);
        response.setData(data);
        return response;
    }

    public EPDMDataResponse<Map<String, Object>> queryData(Long qid) {
        EPDMDataRequest request = QUERIES.remove(qid);
        return request == null ? new EPDMDataResponse<>(404, String.format("Query %s does not exist.", qid)) : getQueryStatus(request);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public EPDMDataResponse<Map<String, Object>> getQueryStatus(EPDMDataRequest request) {
        String table = table(request.getModel());
        if (table == null) {
            return new EPDMDataResponse<>(404, String.format("Data model %s does not exist.", request.getModel()));
        }
        request.setOraLike(false);
        EpdmWhere where = request.where();
        EPDMDataRequest.GroupEntity group = request.group(false);
        String fields = group != null && !group.getFields().isEmpty() ? group.getFields()
                : request.getSelectFields() == null || request.getSelectFields().isEmpty() ? "*" : String.join(",", request.getSelectFields());
        String from = " FROM " + table + " " + where.getCondition() + (group == null ? "" : " " + group.getGroupBy());
        Object[] vars = where.getVars() == null ? new Object[0] : where.getVars();
        long total = DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM (SELECT " + fields + from + ") t", vars,
                rs -> rs.next() ? rs.getLong(1) : 0L);
        String sql = "SELECT " + fields + from + " " + request.order();
        if (request.getSize() > 0) {
            sql += " LIMIT " + request.getSize() + " OFFSET " + (long) Math.max(0, request.getPage() - 1) * request.getSize();
        }
        List<Map<String, Object>> rows = DB.query(DBRoute.basedata, sql, vars, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
        EPDMDataResponse response = new EPDMDataResponse<>(200, "");
        response.setData(rows);
        EPDMDataResponse.Pager pager = new EPDMDataResponse.Pager();
        pager.setTotal((int) total);
        pager.setPageSize(request.getSize());
        pager.setCurrPage(request.getPage());
        response.setPager(pager);
        response.setWhere(where.getCondition());
        return response;
    }

    static String table(Object modelId) {
        if (modelId == null) {
            return null;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epdm_datamodel", "table",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(modelId.toString()))});
        return model == null ? null : model.getString("table");
    }
}
