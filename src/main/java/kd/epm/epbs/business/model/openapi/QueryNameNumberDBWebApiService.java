/*
 * Resolves IDs to their name and number for one or more base-data entities. Input is a JSON object
 * that maps entity keys to ID arrays, sent as the "values" request entry. ParamBuilder builds that
 * JSON and calls the service. The reply is a JSON string that maps each entity key to an array of
 * id/name/number objects. resovleResult then picks one entry out of that parsed reply by key and
 * ID.
 */
package kd.epm.epbs.business.model.openapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.ITenantInfo;

public class QueryNameNumberDBWebApiService extends AbstractCommonWebApiService {
    @Override
    public CustomApiResult<Object> execute(OpenApiRequest params) {
        String values = (String)params.getCustomMap().get("values");
        // A missing or empty values entry fails with code "model-query" before any parsing.
        if(StringUtils.isEmpty(values)) {
            return CustomApiResult.fail("model-query", "params's values is null");
        }
        JSONObject json = JSONObject.parseObject(values);
        JSONObject vo = new JSONObject();
        json.forEach((k,Ids) -> {
            // Each key must name a base-data entity, or this cast throws. The entity's metadata
            // supplies which properties hold the name and the number.
            BasedataEntityType dataEntityType = (BasedataEntityType)MetadataServiceHelper.getDataEntityType(k);
            String numberProperty = dataEntityType.getNumberProperty();
            String nameProperty = dataEntityType.getNameProperty();
            // Loads only the id, name and number properties, for every ID listed under that key.
            DynamicObject[] dys =BusinessDataServiceHelper.load(k,
                    "id"+","+nameProperty+","+numberProperty,
                    new QFilter[] {new QFilter("id","in",Ids)});
            // The output keeps the input's keys. For example {"k":[1]} becomes
            // {"k":[{"id":1,"name":...,"number":...}]}. IDs that are not found are simply absent.
            vo.put(k,Arrays.stream(dys).map(
                    e->{JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id",e.get("id"));
                        jsonObject.put("name",e.get(nameProperty));
                        jsonObject.put("number",e.get(numberProperty));
                        return jsonObject;
                    }).collect(Collectors.toList()));
        });
        // The data is serialized to a string; build parses it back into JSON.
        return CustomApiResult.success(vo.toJSONString());
    }

    /**
     * Returns the object whose id matches within the array under key. It returns null when the key
     * is absent or no element matches; id must not be null.
     */
    public static JSONObject resovleResult(JSONObject json, String key, Long id) {
        JSONArray j = json.getJSONArray(key);
        if(j == null) {
            return null;
        }
        JSONObject t = null;
        for(Object o : j) {
            t = (JSONObject)o;
            if(id.equals(t.getLong("id"))) {
                return t;
            }
        }
        return null;
    }
    /**
     * Collects entity key and ID pairs into the values JSON that execute expects.
     */
    public static class ParamBuilder {
        private JSONObject json = new JSONObject();
        public ParamBuilder addParam(String key, Long id) {
            // Repeated calls with the same key append to one array; adding the same ID twice puts
            // it into the array twice.
            JSONArray jsonArray = (JSONArray)json.computeIfAbsent(key, k -> new JSONArray());
            jsonArray.add(id);
            return this;
        }

        public JSONObject build(ITenantInfo info) {
            try {
                OpenApiRequest openApiRequest = new OpenApiRequest();
                openApiRequest.addParam("values", json.toJSONString());
                // Goes through invokeApi rather than execute, so the op type is set the same way
                // as for remote calls.
                CustomApiResult<Object> res = new QueryNameNumberDBWebApiService().invokeApi(info, openApiRequest);
                // A failed API result and any exception both give null, so callers must
                // null-check.
                if(!res.isStatus()) {
                    return null;
                }
                String data = (String)res.getData();
                return JSONObject.parseObject(data);
            }catch(Exception e) {
                log.error(e);
            }
            return null;
        }
    }
}
