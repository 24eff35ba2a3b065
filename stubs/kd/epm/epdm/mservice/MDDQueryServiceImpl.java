// Stand-in for the data-model application's MDDQueryService (epdm): streams a cube's cells, read through the OLAP server stand-in, in batches of a query session.
package kd.epm.epdm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.common.constant.DimConstant;

/**
 * connect opens a session on the cube: the stored (not calculated) cells holding a value, one row
 * per cell with a column for each of the request's dims, under its filters' members, and its
 * measures (the request's for an mddx model, else the one value column FMONEY). queryStream hands
 * the rows on in batches of the size asked (maps of column to value, and whether more follow);
 * close ends the session.
 */
public class MDDQueryServiceImpl {

    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();

    private static final AtomicLong SESSION_IDS = new AtomicLong();

    private static final class Session {
        final List<Map<String, Object>> rows = new ArrayList<>();
        int next;
    }

    public Long connect(String cubeCatalog, Long modelId, MDDQueryParam cfg) {
        List<String> dims = new ArrayList<>(cfg.getDims());
        List<String> measures = cfg.isMddx() ? cfg.getMeasures() : java.util.Collections.singletonList(DimConstant.MEASURE_KEY);
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims.toArray(new String[0]));
        select.addMeasures(measures.toArray(new String[0]));
        if (cfg.getFilters() != null) {
            cfg.getFilters().forEach((dim, members) -> select.addFilter(dim, members.toArray(new String[0])));
        }
        select.setExcludeNull(true);
        select.setExcludeDynamicCalcResult(true);
        Session session = new Session();
        try (OlapConnection conn = new OlapConnection("Initial Catalog=" + cubeCatalog);
             OlapDataReader reader = new OlapCommand(conn, select).ExecuteReader()) {
            Object[] values = new Object[reader.getFieldCount()];
            while (reader.next()) {
                reader.getValues(values);
                Map<String, Object> row = new HashMap<>(values.length);
                for (int i = 0; i < measures.size(); i++) {
                    row.put(measures.get(i), values[i]);
                }
                for (int i = 0; i < dims.size(); i++) {
                    row.put(dims.get(i), values[measures.size() + i]);
                }
                session.rows.add(row);
            }
        }
        long id = SESSION_IDS.incrementAndGet();
        SESSIONS.put(id, session);
        return id;
    }

    public EPDMDataResponse<MDDStreamData> queryStream(Long session, int batchSize) {
        Session s = SESSIONS.get(session);
        if (s == null) {
            return new EPDMDataResponse<>(404, String.format("Query session %s is not open.", session));
        }
        int end = Math.min(s.rows.size(), s.next + batchSize);
        List<Map<String, Object>> batch = new ArrayList<>(s.rows.subList(s.next, end));
        s.next = end;
        EPDMDataResponse<MDDStreamData> response = new EPDMDataResponse<>(200, "");
        response.setData(new MDDStreamData(batch, end < s.rows.size()));
        return response;
    }

    public void close(Long session) {
        SESSIONS.remove(session);
    }
}
