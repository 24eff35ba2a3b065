// Stand-in for the fi/ai application's FahVLAAccountService: keeps the VLA accounts it is sent
// (ai_vlaaccount: number, name, table, fields, status) and answers in its JSON result form.
package kd.fi.ai.mservice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FahVLAAccountServiceImpl {

    public String registerVlaAccountJSON(String routeKey, String baseInfo, List<String> tableFields, Object filter) {
        JSONObject info = JSON.parseObject(baseInfo);
        if (find(info.getString("vlaNumber")) != null) {
            return failed(String.format("VLA account %s already exists.", info.getString("vlaNumber")));
        }
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("ai_vlaaccount");
        account.set("id", DB.genGlobalLongId());
        account.set("number", info.getString("vlaNumber"));
        account.set("name", info.getString("vlaDisplayName"));
        account.set("tablename", info.getString("vlaTableName"));
        account.set("routekey", routeKey);
        account.set("tablefields", tableFields == null ? "" : String.join(",", tableFields));
        account.set("enable", false);
        account.set("syncstatus", "0");
        SaveServiceHelper.save(new DynamicObject[]{account});
        return success(account, null);
    }

    public String modifyVlaAccountBaseInfoJSON(String number, String baseInfo) {
        DynamicObject account = find(number);
        if (account == null) {
            return failed(String.format("VLA account %s does not exist.", number));
        }
        JSONObject info = JSON.parseObject(baseInfo);
        account.set("name", info.getString("vlaDisplayName"));
        account.set("tablename", info.getString("vlaTableName"));
        SaveServiceHelper.save(new DynamicObject[]{account});
        return success(account, null);
    }

    public String modifyVlaTableFieldsJSON(String number, List<String> tableFields, int operateType) {
        DynamicObject account = find(number);
        if (account == null) {
            return failed(String.format("VLA account %s does not exist.", number));
        }
        account.set("tablefields", tableFields == null ? "" : String.join(",", tableFields));
        SaveServiceHelper.save(new DynamicObject[]{account});
        return success(account, null);
    }

    public String updateVlaAccountStatusJSON(String number, boolean enable) {
        DynamicObject account = find(number);
        if (account == null) {
            return failed(String.format("VLA account %s does not exist.", number));
        }
        account.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{account});
        return success(account, null);
    }

    public String doVlaInitialSyncJSON(String number) {
        DynamicObject account = find(number);
        if (account == null || !account.getBoolean("enable")) {
            return failed(String.format("VLA account %s is not enabled.", number));
        }
        account.set("syncstatus", "2");
        SaveServiceHelper.save(new DynamicObject[]{account});
        return success(account, null);
    }

    static DynamicObject find(String number) {
        return BusinessDataServiceHelper.loadSingle("ai_vlaaccount", new QFilter("number", "=", number).toArray());
    }

    static String success(DynamicObject account, Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("vlaAccountId", account.getPkValue());
        result.put("vlaAccountKey", account.getString("number"));
        result.put("resultStatus", "Success");
        result.put("resultData", data);
        return JSON.toJSONString(result);
    }

    static String failed(String msg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("resultStatus", "Failed");
        result.put("msg", msg);
        return JSON.toJSONString(result);
    }
}
