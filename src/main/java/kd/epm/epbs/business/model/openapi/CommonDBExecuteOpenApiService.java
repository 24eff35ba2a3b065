/*
 * Generic read service over form data for the open API. The request's custom map is wrapped in a
 * web API request bean. Permission is then checked: for the model form by narrowing the filter to
 * the models the caller may use, and for other forms by a function-permission check. After that it
 * returns either a row count or a page of rows, each row a name-to-value map. execute returns the
 * API result directly, while getMap flattens the same result into a plain map.
 */
package kd.epm.epbs.business.model.openapi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.TempModelF7ParamContext;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.bean.EpbsCommonWebApiRequest;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;

public class CommonDBExecuteOpenApiService extends AbstractCommonExecuteOpenApiService {

    @Override
    public CustomApiResult<Object> execute(OpenApiRequest params) {
        return queryBd(new EpbsCommonWebApiRequest(params.getCustomMap()));
    }

    /**
     * Runs the same query as execute. The result fields go into a LinkedHashMap so the keys keep
     * the order status, message, data, errorCode.
     */
    public Map<String, Object> getMap(OpenApiRequest params) {
        CustomApiResult customApiResult = queryBd(new EpbsCommonWebApiRequest(params.getCustomMap()));
        Map<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", customApiResult.isStatus());
        map.put("message", customApiResult.getMessage());
        map.put("data", customApiResult.getData());
        map.put("errorCode", customApiResult.getErrorCode());
        return map;
    }

    /**
     * Order matters here: the app check comes first, then permission, then the choice between
     * count and data.
     */
    protected CustomApiResult queryBd(EpbsCommonWebApiRequest params) {
        String formId = params.getFormId();
        QFilter qFilter = params.getQFilter();
        // Both permission paths need the app number, so without one the method fails before
        // touching the database.
        if(params.getAppNum() == null) {
            return CustomApiResult.fail("model-query", "params's appNum is null");
        }
        // The model form gets row-level permission: the filter is narrowed rather than the whole
        // request being refused.
        if("epbs_model".equals(params.getFormId())) {//加权限
            TempModelF7ParamContext ctx = new TempModelF7ParamContext();
            AppTypeEnum appTypeEnum = AppTypeEnum.getEnumByAppnum(params.getAppNum());
            // With onlyManager false, the effective IDs are not limited to models the user
            // manages. The source app and the queried apps are both the request's app.
            ctx.setOnlyManager(false);
            ctx.setSrcAppType(appTypeEnum);
            ctx.setQueryAppTypes(Collections.singletonList(appTypeEnum));
            Collection<Long> limitedModelIds = ctx.getEffectiveModelIds();
            // The caller's own filter is ANDed onto the permitted-ID filter, so it can only narrow
            // the result further.
            qFilter = new QFilter("id", "in", limitedModelIds).and(qFilter);
        }else if(!EpbsFuncPermHelper.check(params.getModelId(), params.getAppNum(), params.getFormId(), "47150e89000000ac")) {
            return CustomApiResult.fail("model-query", "non model function perm.");
        }
        // When a count is requested, only the count query runs and the field, order and paging
        // parameters are ignored.
        if(params.isCount()) {
            return CustomApiResult.success(getCount(formId, qFilter));
        }
        return CustomApiResult.success(getData(params.getFormId(), params.getFields(), qFilter, params.getOrderBy(), params.getStartIndex(), params.getLimit()));
    }

    protected List<Map<String, Object>> getData(String formId, String selectFields, QFilter qf, String orderBy, int start, int limit) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        // The DataSet is opened in try-with-resources so it is closed after iteration. A null
        // filter is passed as a null filter array.
        try(DataSet dataSet = ORM.create().queryDataSet("webapi.q&" + formId, formId, selectFields, qf == null ? null : qf.toArray(), orderBy, start, limit)) {
            // Column names are read once from the row metadata and reused for every row.
            Field[] fields = dataSet.getRowMeta().getFields();
            dataSet.forEach(row -> {
                // Each row becomes a HashMap keyed by column name, so key order inside a row does
                // not follow the select list.
                Map<String, Object> map = new HashMap<>(16);
                for(Field field : fields) {
                    map.put(field.getName(), row.get(field.getName()));
                }
                list.add(map);
            });
        }
        return list;
    }

    protected int getCount(String formId, QFilter qf) {
        // Counts rows for the same form and filter, with a separate algorithm key from the data
        // query.
        return ORM.create().count("webapi.c&" + formId, formId, qf == null ? null : qf.toArray());
    }
}
