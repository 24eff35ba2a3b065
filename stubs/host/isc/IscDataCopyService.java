// Stand-in for the integration application's data-copy service (isc): imports resources (.dts: JSON
// {"<entity>": [rows]}, a base-data field given as {"number": ...}), reads a table's columns into a
// metadata object, and runs a copy trigger by copying the rows of the source table that pass the
// data copy's filter and the trigger's parameters into the target table, all in the one database,
// then calls the trigger's event handlers of the run's end.
package host.isc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.db.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscDataCopyService {
    private static final Log log = LogFactory.getLog(IscDataCopyService.class);
    private static final Pattern VARIABLE = Pattern.compile("#\\{([^}]+)}");
    private static final String MSVC = "msvc://";

    public void importResource(String path) {
        JSONObject resource;
        try (InputStream in = IscDataCopyService.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new KDBizException(String.format("Integration resource %s does not exist.", path));
            }
            resource = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDException(e);
        }
        for (Map.Entry<String, Object> e : resource.entrySet()) {
            for (Object row : (JSONArray) e.getValue()) {
                JSONObject json = (JSONObject) row;
                if (!QueryServiceHelper.exists(e.getKey(), new QFilter("number", "=", json.getString("number")).toArray())) {
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(e.getKey());
                    fill(dy, json);
                    SaveServiceHelper.save(new DynamicObject[]{dy});
                }
            }
        }
    }

    private static void fill(DynamicObject dy, JSONObject json) {
        for (Map.Entry<String, Object> f : json.entrySet()) {
            IDataEntityProperty p = dy.getDynamicObjectType().getProperty(f.getKey());
            if (f.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = dy.getDynamicObjectCollection(f.getKey());
                for (Object item : (JSONArray) f.getValue()) {
                    fill(rows.addNew(), (JSONObject) item);
                }
            } else if (p instanceof BasedataProp && f.getValue() instanceof JSONObject) {
                String number = ((JSONObject) f.getValue()).getString("number");
                DynamicObject ref = QueryServiceHelper.queryOne(((BasedataProp) p).getBaseEntityId(), "id",
                        new QFilter("number", "=", number).toArray());
                dy.set(f.getKey(), ref == null ? 0L : ref.getLong("id"));
            } else {
                dy.set(f.getKey(), f.getValue());
            }
        }
    }

    public Long syncMetaDataTable(String dsType, String tableName, String routeKey) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle("isc_metadata_schema",
                new QFilter("number", "=", tableName).toArray());
        if (schema == null) {
            schema = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
            schema.set("number", tableName);
            schema.set("name", tableName);
        }
        schema.set("ds_type", dsType);
        DynamicObjectCollection props = schema.getDynamicObjectCollection("prop_entryentity");
        props.clear();
        for (kd.bos.db.FieldInfo info : DB.getFieldInfo(DBRoute.of(routeKey), tableName)) {
            DynamicObject prop = props.addNew();
            prop.set("prop_name", info.getFieldName());
            prop.set("data_type", String.valueOf(info.getJDBCDataType()));
        }
        SaveServiceHelper.save(new DynamicObject[]{schema});
        return schema.getLong("id");
    }

    public Map<String, Object> executeWithRealDataSource(String triggerNumber, String srcDsNumber, String tarDsNumber,
                                                         Map<String, Object> params) {
        Map<String, Object> res = new HashMap<>(8);
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger",
                new QFilter("number", "=", triggerNumber).toArray());
        if (trigger == null || trigger.getDynamicObject("data_copy") == null) {
            res.put("success", false);
            res.put("message", String.format("Trigger %s or its data copy does not exist.", triggerNumber));
            return res;
        }
        if (link(srcDsNumber) == null || link(tarDsNumber) == null) {
            res.put("success", false);
            res.put("message", String.format("Data source %s or %s does not exist.", srcDsNumber, tarDsNumber));
            return res;
        }
        Map<String, Object> vars = new HashMap<>(params);
        vars.put("srcTenantCode", link(srcDsNumber).getString("tenantcode"));
        vars.put("srcAccountId", link(srcDsNumber).getString("accountid"));
        vars.put("tarTenantCode", link(tarDsNumber).getString("tenantcode"));
        vars.put("tarAccountId", link(tarDsNumber).getString("accountid"));
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("isc_execution");
        execution.set("id", ID.genLongId());
        execution.set("number", "EXEC-" + execution.getLong("id"));
        execution.set("trigger", triggerNumber);
        execution.set("starttime", new Date());
        try {
            int[] counts = copy(trigger, vars);
            execution.set("state", "S");
            execution.set("src_count", counts[0]);
            execution.set("tar_count", counts[1]);
        } catch (RuntimeException e) {
            execution.set("state", "F");
            execution.set("message", e.getMessage());
        }
        SaveServiceHelper.save(new DynamicObject[]{execution});
        handle(trigger, execution, params);
        res.put("success", true);
        res.put("executionId", execution.getLong("id"));
        res.put("executionNumber", execution.getString("number"));
        return res;
    }

    /**
     * Calls the trigger's event handlers of the run's end (OnTaskSuccess or OnTaskFailed), in their
     * order: "msvc://<cloud>.<app>.<service>.<method>" with the run (trigger number, execution
     * number, state, message, parameters). A handler that fails is logged; the run stays as it ended.
     */
    private static void handle(DynamicObject trigger, DynamicObject execution, Map<String, Object> params) {
        String event = "S".equals(execution.getString("state")) ? "OnTaskSuccess" : "OnTaskFailed";
        Map<String, Object> run = new HashMap<>(8);
        run.put("triggerNumber", trigger.getString("number"));
        run.put("executionNumber", execution.getString("number"));
        run.put("state", execution.getString("state"));
        run.put("message", execution.getString("message"));
        run.put("params", new HashMap<>(params));
        for (DynamicObject h : trigger.getDynamicObjectCollection("event_handlers")) {
            String handler = h.getString("event_handler");
            if (!event.equals(h.getString("datacopy_event")) || handler == null || !handler.startsWith(MSVC)) {
                continue;
            }
            String[] parts = handler.substring(MSVC.length()).split("\\.");
            try {
                DispatchServiceHelper.invokeBizService(parts[0], parts[1], parts[2], parts[3], run);
            } catch (RuntimeException e) {
                log.error(String.format("Event handler %s of trigger %s failed.", handler, trigger.getString("number")), e);
            }
        }
    }

    private static DynamicObject link(String number) {
        return number == null ? null : QueryServiceHelper.queryOne("isc_database_link", "tenantcode,accountid",
                new QFilter("number", "=", number).toArray());
    }

    /** Copies the rows; returns the numbers of source rows read and target rows written. */
    private static int[] copy(DynamicObject trigger, Map<String, Object> vars) {
        DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(trigger.getDynamicObject("data_copy").getPkValue(), "isc_data_copy");
        String srcTable = dataCopy.getDynamicObject("source_schema").getString("number");
        String tarTable = dataCopy.getDynamicObject("target_schema").getString("number");
        List<Object> args = new ArrayList<>();
        StringBuilder where = new StringBuilder(" where 1 = 1");
        String filter = dataCopy.getString("filter");
        if (filter != null && !filter.isEmpty()) {
            where.append(" and (").append(bind(filter, vars, args)).append(")");
        }
        for (DynamicObject p : trigger.getDynamicObjectCollection("params_entryentity")) {
            String name = p.getString("params_name");
            where.append(" and ").append(name).append(" = ?");
            args.add(vars.containsKey(name) ? vars.get(name) : p.getString("params_value"));
        }
        Database.Result rows = Database.query("select * from " + srcTable + where, args.toArray());
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < rows.labels.size(); i++) {
            index.put(rows.labels.get(i).toLowerCase(), i);
        }
        Map<String, String> mapping = new LinkedHashMap<>();
        List<String> keys = new ArrayList<>();
        for (DynamicObject m : dataCopy.getDynamicObjectCollection("mapping_entries")) {
            String fixed = m.getString("fixed_value");
            mapping.put(m.getString("mapping_tar_column"), fixed != null && !fixed.isEmpty() ? fixed : "=" + m.getString("mapping_src_column"));
            if (m.getBoolean("candidate_key")) {
                keys.add(m.getString("mapping_tar_column"));
            }
        }
        if (mapping.isEmpty()) {
            DB.getColumnNames(null, tarTable).stream().filter(index::containsKey).forEach(c -> mapping.put(c, "=" + c));
        }
        int written = 0;
        for (Object[] row : rows.rows) {
            List<Object> values = new ArrayList<>();
            for (String value : mapping.values()) {
                values.add(value.startsWith("=") ? row[index.get(value.substring(1).toLowerCase())] : resolve(value, vars));
            }
            if (!keys.isEmpty()) {
                List<Object> keyValues = new ArrayList<>();
                List<String> tarColumns = new ArrayList<>(mapping.keySet());
                StringBuilder del = new StringBuilder("delete from " + tarTable + " where 1 = 1");
                for (String key : keys) {
                    del.append(" and ").append(key).append(" = ?");
                    keyValues.add(values.get(tarColumns.indexOf(key)));
                }
                Database.execute(del.toString(), keyValues.toArray());
            }
            String sql = "insert into " + tarTable + "(" + String.join(",", mapping.keySet()) + ") values ("
                    + String.join(",", java.util.Collections.nCopies(mapping.size(), "?")) + ")";
            written += Database.execute(sql, values.toArray());
        }
        return new int[]{rows.rows.size(), written};
    }

    private static String bind(String text, Map<String, Object> vars, List<Object> args) {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            args.add(vars.get(m.group(1)));
            m.appendReplacement(out, "?");
        }
        m.appendTail(out);
        return out.toString();
    }

    private static Object resolve(String value, Map<String, Object> vars) {
        Matcher m = VARIABLE.matcher(value);
        if (!m.matches()) {
            return value;
        }
        return "new_int_id()".equals(m.group(1)) ? ID.genLongId() : vars.get(m.group(1));
    }

    public Map<String, Object> getExecutionState(String executionNumber) {
        DynamicObject execution = QueryServiceHelper.queryOne("isc_execution", "state,message",
                new QFilter("number", "=", executionNumber).toArray());
        Map<String, Object> res = new HashMap<>(4);
        res.put("state", execution == null ? null : execution.getString("state"));
        res.put("message", execution == null ? null : execution.getString("message"));
        return res;
    }
}
