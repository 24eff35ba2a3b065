// Stand-in for the data-model application's ComputeDataService (epdm): syncDimStruct keeps the
// dimension structure it is sent for a data model ("model": its id, "dimension": the dimension's
// number, "members": each member's "number" and "parent") in the table <data model's table>_dimstruct
// (fdimension, fnumber, fparent) of the H2 database, in place of that dimension's earlier rows.
package kd.epm.epdm.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public class ComputeDataServiceImpl {

    public EPDMDataResponse<Map<String, Object>> syncDimStruct(Map<String, Object> request) {
        DynamicObject model = MainModelServiceImpl.find(request.get("model"));
        if (model == null) {
            return new EPDMDataResponse<>(404, String.format("Data model %s does not exist.", request.get("model")));
        }
        String table = model.getString("table") + "_dimstruct";
        Object dimension = request.get("dimension");
        DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS " + table + " (fdimension VARCHAR, fnumber VARCHAR, fparent VARCHAR)");
        DB.execute(DBRoute.basedata, "DELETE FROM " + table + " WHERE fdimension = ?", new Object[]{dimension});
        List<Map<String, Object>> members = (List<Map<String, Object>>) request.get("members");
        for (Map<String, Object> member : members) {
            DB.execute(DBRoute.basedata, "INSERT INTO " + table + " (fdimension, fnumber, fparent) VALUES (?, ?, ?)",
                    new Object[]{dimension, member.get("number"), member.get("parent")});
        }
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(200, "");
        Map<String, Object> data = new HashMap<>(2);
        data.put("id", model.getPkValue());
        data.put("count", members.size());
        response.setData(data);
        return response;
    }
}
