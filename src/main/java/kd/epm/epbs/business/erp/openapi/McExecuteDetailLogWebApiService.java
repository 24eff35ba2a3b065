/*
 * Serves and calls an open API that pages through execution detail log entries of
 * epbs_mc_exec_detaillog. On the serving side, execute turns a serialized filter into a log query
 * and returns an optional total plus rows as a JSON string of positional arrays. On the calling
 * side, queryResult sends that request to a tenant and caches the reply per thread; count expands
 * the total into a one-row-per-entry dataset, and queryDataSet turns one batch of arrays into
 * display rows enriched with local scheme, model and strategy names. Both sides depend on the
 * column order in queryFields.
 */
package kd.epm.epbs.business.erp.openapi;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;
import kd.epm.epbs.business.erp.service.McSchemeService;
import kd.epm.epbs.business.model.openapi.AbstractCommonWebApiService;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDatasetEnum;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;

public class McExecuteDetailLogWebApiService extends AbstractCommonWebApiService {
    /**
     * Sent as the limit of every remote page request, so each queryDataSet call returns at most
     * this many rows.
     */
    public static final int COUNT_PER_BATCH = 1000;
    /**
     * Output columns of queryDataSet in row order; the last entry must stay opdate because its
     * type is chosen by position.
     */
    private static List<String> commonFields = Arrays.asList("status","strategyname","srcmodelname","srcbizmodelname","tarmodelname","tarbizmodelname"
            ,"biznum","bizname","tenantcode", "apptype", "username","opdate");
    /**
     * Rows are queried and serialized in this column order, and queryDataSet reads them by index 0
     * to 9, so reordering here shifts every column there.
     */
    private static String queryFields = "status,strategynum,tarmodel,tarbizmodel,bizid,biznum,bizname,entitynumber,username,opdate";

    public static DataSet count(Long ctsyTennatId, QFilter qf){
        // Asks for the total with start index 0; that request also carries a first batch of rows,
        // since execute always runs the row query.
        int count = D.i(queryResult(ctsyTennatId, qf, 0, true).get("count"));

        RowMeta rowMeta = new RowMeta(new String[]{"ic"}, new DataType[]{DataType.IntegerType});

        // One single-column row per log entry makes the dataset's row count equal the total, e.g.
        // a count of 3 gives rows 0, 1 and 2.
        List<Object[]> collect = IntStream.range(0, count).mapToObj(e -> new Object[]{e}).collect(Collectors.toList());
        return new CollectionDataSet(Algo.create("epbs.erplogc"), collect, rowMeta);
    }

    protected static Map<String, Object> queryResult(Long ctsyTennatId, QFilter qf, int startIndex, boolean isCount) {
        // The key joins tenant, serialized filter, start index and count flag, e.g. tenant 5,
        // start 0, count true gives "epbs.erp.log5_<filter>_0_true", so a count request and a page
        // request for the same start are cached apart.
        return (Map<String, Object>) ThreadCache.get("epbs.erp.log"+ctsyTennatId+"_"+qf.toSerializedString()+"_"+startIndex+"_"+isCount, () -> {
            CstyTenantInfo cstyTenantInfo = CtsyTenantServiceHelper.get(ctsyTennatId);
            OpenApiRequest webApiRequest = new OpenApiRequest();
            webApiRequest.addParam("needCount", isCount);
            webApiRequest.addParam("qf", qf.toSerializedString());
            webApiRequest.addParam("startIndex", startIndex);
            webApiRequest.addParam("limit", COUNT_PER_BATCH);
            CustomApiResult<Object> res = new McExecuteDetailLogWebApiService().invokeApi(cstyTenantInfo, webApiRequest);
            // A failed remote result becomes a KDBizException carrying the remote message, so
            // callers only ever receive a successful data map.
            if(!res.isStatus()){
                throw new KDBizException(res.getMessage());
            }
            return (Map<String, Object>) res.getData();
        });
    }

    public static DataSet queryDataSet(Long schemeId, Long ctsyTennatId, QFilter qf, int startIndex){
        Map<String, Object> map = queryResult(ctsyTennatId, qf, startIndex, false);

        // Source model, business model and strategy names come from the local scheme rather than
        // the log rows, so all rows of a batch share the same source names.
        McSchemeBean mcSchemeBean = McSchemeService.getInstance().queryOne(schemeId);
        Map<String, McStrategyBean> masterBeans = ErpMcStrategyHelper.getMasterBeans(mcSchemeBean.getModelId());
        BaseModelBean modelBean = ModelCacheHelper.get(mcSchemeBean.getModelId()).getModel();
        String srcAppNum = modelBean.getSrcAppNum();
        String bizModelName = "";
        String bigModelEntity = AppDatasetEnum.getByNumber(modelBean.getSrcAppNum()).getBigModelEntity();
        // The business model name is loaded only when the source app declares a big-model entity;
        // otherwise the column stays an empty string.
        if (StringUtils.isNotEmpty(bigModelEntity)){
            bizModelName = BusinessDataServiceHelper.loadSingle(mcSchemeBean.getBizModelId(), bigModelEntity).getString("name");
        }

        String datalist = (String) map.get("datalist");
        JSONArray jsonArray = JSONArray.parseArray(datalist);
        // opdate is recognised as the last common field and typed as a date; every other column is
        // a string.
        DataType[] dataTypes = commonFields.stream().map(e -> {
            if (e.equals(commonFields.get(commonFields.size() - 1))) { // opdate 日期类型
                return DataType.DateType;
            }
            return DataType.StringType;
        }).toArray(DataType[]::new);

        RowMeta rowMeta = new RowMeta(commonFields.toArray(new String[0]), dataTypes);

        List<Object[]> resList = new ArrayList<>(jsonArray.size());
        JSONArray ja = null;
        for (int i = 0; i < jsonArray.size(); i++) {
            ja = jsonArray.getJSONArray(i);
            int j = 0;
            Object[] obj = new Object[commonFields.size()];
            obj[j++] = ja.getString(0);
            // Index 1 holds the strategy number, which is resolved to the strategy's name through
            // the model's master beans.
            obj[j++] = masterBeans.get(ja.getString(1)).getName();
            obj[j++] = modelBean.getNameString();
            obj[j++] = bizModelName;
            // The target model and target business model columns carry the raw values at indexes 2
            // and 3, not looked-up names.
            obj[j++] = ja.getString(2);
            obj[j++] = ja.getString(3);
            // bizid 与 entitynumber 读取后不输出
            ja.getLong(4);
            obj[j++] = ja.getString(5);
            obj[j++] = ja.getString(6);
            ja.getString(7);
            // tenantcode is always left empty, and apptype takes the local model's source app
            // number.
            obj[j++] = "";
            obj[j++] = srcAppNum;
            obj[j++] = ja.getString(8);
            obj[j++] = ja.getDate(9);
            resList.add(obj);
        }
        return new CollectionDataSet(Algo.create("epbs.erplog"), resList, rowMeta);
    }

    @Override
    public CustomApiResult<Object> execute(OpenApiRequest params) {
        Map<String, Object> map = params.getCustomMap();
        // A negative start index is clamped to 0, and a missing or non-positive limit defaults to
        // 200.
        int startIndex = D.i(map.get("startIndex"));
        if(startIndex<0) startIndex = 0;
        int limit = D.i(map.get("limit"));
        if (limit<=0) limit = 200;

        String qf = D.s(map.get("qf"));
        // The filter is mandatory; without it the call fails with code 001 before any log query
        // runs.
        if (StringUtils.isEmpty(qf)) return CustomApiResult.fail("001", "qf must not null.");
        QFilter[] qFilter = QFilter.fromSerializedString(qf).toArray();
        Map<String, Object> res = new HashMap<>(8);

        LogORM logORM = LogORM.create();
        // The total over the same filter is counted only when needCount is set, so a plain page
        // reply has no count key.
        if (D.x(map.get("needCount"))){
            int count = logORM.count("epbs_mc_exec_detaillog", qFilter);
            res.put("count", count);
        }

        JSONArray list = new JSONArray(limit);

        try(DataSet dataSet = logORM.queryDataSet("epbs_mc_exec_detaillog", queryFields, qFilter, startIndex, limit)){
            int len = dataSet.getRowMeta().getFieldCount();
            dataSet.getRowMeta().getFieldIndex("tarmodel");
            dataSet.getRowMeta().getFieldIndex("tarbizmodel");

            // Each row is copied field by field in queryFields order and becomes one positional
            // JSON array in datalist.
            dataSet.forEachRemaining(row -> {
                List<Object> obj = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    obj.add(row.get(i));
                }
                list.add(obj);
            });

            res.put("datalist", list.toJSONString());
        }
        return CustomApiResult.success(res);
    }
}
