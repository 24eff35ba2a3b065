// Stand-in for the data-model application's DataModelCUDService (epdm): creates, updates and deletes rows of a data model's table in the H2 database.
package kd.epm.epdm.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.database.EpdmWhere;

/**
 * createMultCUDid keeps the batch's requests (action, data model, filters) under a new CUD id;
 * actionMult then runs each part by its pkey: "C" inserts its rows, "U" updates the rows its
 * filters select with its row, "D" deletes them. Each part answers its pkey and row count.
 */
public class DataModelCUDServiceImpl {

    private static final Map<Long, Map<String, EPDMCUDRequest>> BATCHES = new ConcurrentHashMap<>();

    private static final AtomicLong CUD_IDS = new AtomicLong();

    public EPDMDataResponse<Map<String, Object>> createMultCUDid(List<EPDMCUDRequest> requests) {
        long cudId = CUD_IDS.incrementAndGet();
        Map<String, EPDMCUDRequest> batch = new LinkedHashMap<>();
        for (EPDMCUDRequest request : requests) {
            batch.put(request.getPkey(), request);
        }
        BATCHES.put(cudId, batch);
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(200, "");
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put("CUDid", cudId);
        response.setData(data);
        return response;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public EPDMDataResponse<Map<String, Object>> actionMult(List<Map<String, Object>> params) {
        List<Map<String, Object>> results = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            Map<String, EPDMCUDRequest> batch = BATCHES.getOrDefault(param.get("CUDid"), Collections.emptyMap());
            EPDMCUDRequest request = batch.get(param.get("pkey"));
            if (request == null) {
                return new EPDMDataResponse<>(404, String.format("Part %s of CUD batch %s does not exist.", param.get("pkey"), param.get("CUDid")));
            }
            String table = DataModelServiceImpl.table(request.getModel());
            if (table == null) {
                return new EPDMDataResponse<>(404, String.format("Data model %s does not exist.", request.getModel()));
            }
            int count = 0;
            if ("C".equals(request.getAction())) {
                for (Map<String, Object> row : (List<Map<String, Object>>) param.get("rows")) {
                    List<String> columns = new ArrayList<>(row.keySet());
                    count += DB.update(DBRoute.basedata, "INSERT INTO " + table + " (" + String.join(",", names(columns)) + ") VALUES ("
                            + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", row.values().toArray());
                }
            } else {
                request.setOraLike(false);
                EpdmWhere where = request.where();
                List<Object> vars = new ArrayList<>();
                String sql;
                if ("U".equals(request.getAction())) {
                    Map<String, Object> row = (Map<String, Object>) param.get("row");
                    List<String> sets = new ArrayList<>();
                    for (String column : names(new ArrayList<>(row.keySet()))) {
                        sets.add(column + " = ?");
                    }
                    vars.addAll(row.values());
                    sql = "UPDATE " + table + " SET " + String.join(",", sets) + " " + where.getCondition();
                } else {
                    sql = "DELETE FROM " + table + " " + where.getCondition();
                }
                if (where.getVars() != null) {
                    Collections.addAll(vars, where.getVars());
                }
                count = DB.update(DBRoute.basedata, sql, vars.toArray());
            }
            Map<String, Object> result = new LinkedHashMap<>(2);
            result.put("pkey", request.getPkey());
            result.put("count", count);
            results.add(result);
        }
        EPDMDataResponse response = new EPDMDataResponse<>(200, "");
        response.setData(results);
        return response;
    }

    private static List<String> names(List<String> columns) {
        List<String> names = new ArrayList<>(columns.size());
        for (String column : columns) {
            String name = column.toLowerCase(Locale.ROOT);
            if (!name.matches("[a-z_][a-z0-9_]*")) {
                throw new IllegalArgumentException("Not a column name: " + column);
            }
            names.add(name);
        }
        return names;
    }
}
