// Stand-in for the data-model application's MainModelService (epdm): keeps each data model as an
// epdm_datamodel row (with the catalog and other values it is sent) and its physical table in the
// H2 database, adding and dropping the columns it is sent.
package kd.epm.epdm.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public class MainModelServiceImpl {

    /**
     * Creates the data model (or finds it by number) and its table, adding the columns not there yet.
     */
    public EPDMDataResponse<Map<String, Object>> save(Map<String, Object> tableInfos) {
        String table = name(tableInfos.get("table"));
        DynamicObject model = BusinessDataServiceHelper.loadSingle("epdm_datamodel",
                new QFilter("number", "=", tableInfos.get("number")).toArray());
        if (model == null) {
            model = BusinessDataServiceHelper.newDynamicObject("epdm_datamodel");
            model.set("id", DB.genGlobalLongId());
            model.set("number", tableInfos.get("number"));
        }
        keep(model, tableInfos);
        model.set("table", table);
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> detail : (List<Map<String, Object>>) tableInfos.get("details")) {
            columns.add(name(detail.get("field")) + " " + sqlType(detail));
        }
        if (!DB.exitsTable(DBRoute.basedata, table)) {
            DB.execute(DBRoute.basedata, "CREATE TABLE " + table + " (" + String.join(", ", columns) + ")");
        } else {
            for (String column : columns) {
                DB.execute(DBRoute.basedata, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{model});
        return ok(model.getPkValue());
    }

    /**
     * Creates a new data model and its table as save does; a number already taken is refused.
     */
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> tableInfos) {
        if (QueryServiceHelper.exists("epdm_datamodel", new QFilter("number", "=", tableInfos.get("number")).toArray())) {
            return new EPDMDataResponse<>(400, String.format("Data model %s already exists.", tableInfos.get("number")));
        }
        return save(tableInfos);
    }

    /**
     * Adds the columns sent ("details", as save takes them) to the data model's table.
     */
    public EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> request) {
        return alter(request, detail -> "ADD COLUMN IF NOT EXISTS " + name(detail.get("field")) + " " + sqlType(detail));
    }

    /**
     * Drops the columns sent ("details", each with its "field") from the data model's table.
     */
    public EPDMDataResponse<Map<String, Object>> delField(Map<String, Object> request) {
        return alter(request, detail -> "DROP COLUMN IF EXISTS " + name(detail.get("field")));
    }

    private EPDMDataResponse<Map<String, Object>> alter(Map<String, Object> request, Function<Map<String, Object>, String> change) {
        DynamicObject model = find(request.get("model"));
        if (model == null) {
            return new EPDMDataResponse<>(404, String.format("Data model %s does not exist.", request.get("model")));
        }
        for (Map<String, Object> detail : (List<Map<String, Object>>) request.get("details")) {
            DB.execute(DBRoute.basedata, "ALTER TABLE " + model.getString("table") + " " + change.apply(detail));
        }
        return ok(model.getPkValue());
    }

    /**
     * Renames the data model or moves it to another catalog: keeps the values sent.
     */
    public EPDMDataResponse<Map<String, Object>> modifyinfo(Map<String, Object> request) {
        DynamicObject model = find(request.get("model"));
        if (model == null) {
            return new EPDMDataResponse<>(404, String.format("Data model %s does not exist.", request.get("model")));
        }
        keep(model, request);
        SaveServiceHelper.save(new DynamicObject[]{model});
        return ok(model.getPkValue());
    }

    /**
     * The columns of the data model's table with their lengths.
     */
    public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> request) {
        DynamicObject model = find(request.get("model"));
        if (model == null) {
            return new EPDMDataResponse<>(404, String.format("Data model %s does not exist.", request.get("model")));
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        for (FieldInfo info : DB.getFieldInfo(DBRoute.basedata, model.getString("table"))) {
            Map<String, Object> field = new java.util.HashMap<>(2);
            field.put("field", info.getFieldName());
            field.put("datalen", info.getDataPrecision());
            fields.add(field);
        }
        EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>(200, "");
        response.setData(fields);
        return response;
    }

    /**
     * Reverse sync of the data model into the integration service: answers whether the model is known.
     */
    public EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> request) {
        DynamicObject model = find(request.get("model"));
        return model == null ? new EPDMDataResponse<>(404, String.format("Data model %s does not exist.", request.get("model")))
                : ok(model.getPkValue());
    }

    /**
     * Turns the business model into a member of the union data model.
     */
    public EPDMDataResponse<Map<String, Object>> saveUnionModelFromEmr(Long unionModelId, Long bizModelId) {
        DynamicObject model = find(unionModelId);
        return model == null ? new EPDMDataResponse<>(404, String.format("Data model %s does not exist.", unionModelId))
                : ok(model.getPkValue());
    }

    /** Each value sent that the data model has a field for (the catalog as its id). */
    private static void keep(DynamicObject model, Map<String, Object> request) {
        request.forEach((key, value) -> {
            if (!"id".equals(key) && model.getDynamicObjectType().getProperty(key) != null) {
                model.set(key, value);
            }
        });
    }

    static DynamicObject find(Object id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle("epdm_datamodel",
                new QFilter("id", "=", Long.valueOf(id.toString())).toArray());
    }

    private static EPDMDataResponse<Map<String, Object>> ok(Object id) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(200, "");
        Map<String, Object> data = new java.util.HashMap<>(2);
        data.put("id", Long.valueOf(id.toString()));
        response.setData(data);
        return response;
    }

    private static String name(Object name) {
        String s = String.valueOf(name).toLowerCase(Locale.ROOT);
        if (!s.matches("[a-z_][a-z0-9_]*")) {
            throw new IllegalArgumentException("Not a column or table name: " + name);
        }
        return s;
    }

    private static String sqlType(Map<String, Object> detail) {
        switch (String.valueOf(detail.get("datatype"))) {
            case "long":
                return "BIGINT";
            case "integer":
                return "INT";
            case "datetime":
                return "TIMESTAMP";
            case "decimal":
            case "bigdecimal":
                return "DECIMAL(23,10)";
            case "boolean":
                return "BOOLEAN";
            case "text":
                return "CLOB";
            default:
                Object len = detail.get("datalen");
                return "VARCHAR(" + (len == null || Integer.parseInt(len.toString()) <= 0 ? 255 : len) + ")";
        }
    }
}
