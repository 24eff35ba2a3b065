/*
 * Keeps receiving-side scheme records in "epbs_mc_recscheme". save builds a record in status NULL
 * from a JSON payload and returns it as a bean. get and query read records back, sorted by
 * model_id, bizmodel_id and createtime. check2Rec rejects a receive request when a requested
 * scheme is already finished or when earlier pending schemes for the same models stand in the way.
 * updateStatus writes the status and counts and then notifies the child tenant for the three
 * final-type statuses. updateStatus2WaitByIsc moves a record to WAIT and flags its tenant info.
 */
package kd.epm.epbs.business.erp.report.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.business.erp.report.openapi.McRptSchemeWebApiService;
import kd.epm.epbs.common.util.EpbsDBUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

public class McRecSchemeService {

    private static Log log = LogFactory.getLog(McRecSchemeService.class);


    private McRecSchemeService() {
    }

    public static McRecSchemeService getInstance(){
        return new McRecSchemeService();
    }


    /**
     * The local sourceModelId holds the payload's targetModelId and fills model_id, and
     * targetModelId holds targetBizModelId and fills bizmodel_id. The payload's modelId and
     * bizModelId go to srcmodel and srcbizmodel. The record id comes from detail.id, while the
     * payload's own id goes to rptschemeid, so "detail" must be present.
     */
    protected DynamicObject create(JSONObject json) {
        Long sourceModelId = json.getLong("targetModelId");
        Long targetModelId = json.getLong("targetBizModelId");
        JSONObject detail = json.getJSONObject("detail");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_mc_recscheme");
        dy.set("id", detail.getLong("id"));
        dy.set("name", parseLocaleString(json.getJSONObject("name")));
        dy.set("number", json.getString("number"));
        dy.set("apptype", json.getString("appType"));
        dy.set("description", parseLocaleString(json.getJSONObject("description")));
        dy.set("model_id", sourceModelId);
        dy.set("bizmodel_id", targetModelId);
        dy.set("status", McRecSchemeStatusEnum.NULL.getCode());
        dy.set("srcmodel", json.getLong("modelId"));
        dy.set("srcbizmodel", json.getLong("bizModelId"));
        dy.set("rptschemeid", json.getLong("id"));
        dy.set("tenantinfo", json.getString("tenantInfo"));
        dy.set("srcmodelname", parseLocaleString(json.getJSONObject("modelName")));
        dy.set("srcbizmodelname", parseLocaleString(json.getJSONObject("bizModelName")));
        dy.set("config", detail.get("config"));
        return dy;
    }

    /**
     * Each key whose value is non-null becomes an item, using the value's toString. Null values
     * are skipped, and a null json gives null.
     */
    protected LocaleString parseLocaleString(JSONObject json){
        if (json != null){
            LocaleString localeString = new LocaleString();
            json.forEach((k,v) -> {
                if (v != null){
                    localeString.setItem(k, v.toString());
                }
            });
            return localeString;
        }
        return null;
    }

    public McRecSchemeBean save(JSONObject json) {
        DynamicObject dy = create(json);
        TXUtils.requiresNew("erp_rec_scheme", tx -> SaveServiceHelper.save(new DynamicObject[]{dy}));
        // The bean is parsed from the object built in create, not read back from the database, so
        // failcount and totalcount are whatever the new object holds.
        return parse(dy);
    }

    protected McRecSchemeBean parse(DynamicObject dy) {
        McRecSchemeBean bean = new McRecSchemeBean();
        bean.setId(dy.getLong("id"));
        bean.setName(dy.getString("name"));
        bean.setNumber(dy.getString("number"));
        bean.setModelId(dy.getLong("model_id"));
        bean.setBizModelId(dy.getLong("bizmodel_id"));
        bean.setSrcBizModelId(dy.getLong("srcbizmodel"));
        bean.setSrcModelId(dy.getLong("srcmodel"));
        bean.setConfig(dy.getString("config"));
        // The stored status code is turned into the enum through getByCode.
        bean.setStatus(McRecSchemeStatusEnum.getByCode(dy.getString("status")));
        bean.setFailCount(dy.getInt("failcount"));
        bean.setTotalCount(dy.getInt("totalcount"));
        bean.setSchemeId(dy.getLong("rptschemeid"));
        bean.setTenantInfo(dy.getString("tenantinfo"));
        return bean;
    }

    public McRecSchemeBean get(Long id){
        List<McRecSchemeBean> list = query(new QFilter("id", "=", id));
        return list.isEmpty() ? null : list.get(0);
    }

    public List<McRecSchemeBean> query(QFilter qFilter){
        // The sort order fixes which row get picks first and keeps rows of the same model pair in
        // creation order.
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_mc_recscheme",
                "id,name,number,status,rptschemeid,model_id,bizmodel_id,"
                        + "srcmodel,srcbizmodel,failcount,totalcount,config,tenantinfo,info",
                qFilter.toArray(), "model_id,bizmodel_id,createtime asc");
        return dys.stream().map(e -> parse(e)).collect(Collectors.toList());
    }

    /**
     * Groups ids under the key "model_id_bizmodel_id"; because the query is sorted and toList
     * keeps encounter order, each list is in creation order. For example, ids 7 and 8 on model 1
     * and biz model 2 give {"1_2": [7, 8]}, but the map's key order is not sorted.
     */
    public Map<String, List<Long>> getSortExecuteScheme(Collection<Long> ids){
        DynamicObjectCollection query = QueryServiceHelper.query("epbs_mc_recscheme",
                "id,model_id,bizmodel_id,status,createtime", new QFilter("id", "in", ids).toArray(), "model_id,bizmodel_id,createtime asc");
        return query.stream().collect(Collectors.groupingBy(e -> e.getString("model_id") + "_" + e.getString("bizmodel_id"),
                Collectors.mapping(e -> e.getLong("id"), Collectors.toList())));
    }

    /**
     * Runs two checks and throws KDBizException on either, so it returns true whenever it returns
     * at all. First, any requested scheme already in ALL_RECEIVE or CANCEL_RECEIVE is rejected.
     */
    public boolean check2Rec(Collection<Long> schemeIds){
        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_mc_recscheme", "id,model_id,bizmodel_id,status", new QFilter("id", "in", schemeIds).toArray());
        Set<Long> modelIds = new HashSet<>();
        Set<Long> bizModelIds = new HashSet<>();
        dys.forEach(dy -> {
            modelIds.add(dy.getLong("model_id"));
            bizModelIds.add(dy.getLong("bizmodel_id"));
            if (McRecSchemeStatusEnum.ALL_RECEIVE.getCode().equals(dy.getString("status"))
                    || McRecSchemeStatusEnum.CANCEL_RECEIVE.getCode().equals(dy.getString("status"))){
                throw new KDBizException(ResManager.loadKDString("已存在接收完成的方案，不可重复执行", "McRecSchemeService_2", "epm-epbs-business"));
            }
        });
        // Model ids and biz model ids are matched as separate sets, so a pending scheme with any
        // listed model and any listed biz model is loaded, even if that pair was not requested.
        QFilter qFilter = new QFilter("model_id", "in", modelIds);
        qFilter.and("bizmodel_id", "in", bizModelIds);
        qFilter.and("status", "not in", Arrays.asList(
                McRecSchemeStatusEnum.CANCEL_RECEIVE.getCode(),
                McRecSchemeStatusEnum.ALL_RECEIVE.getCode()
        ));
        DynamicObjectCollection query = QueryServiceHelper.query("epbs_mc_recscheme",
                "id,model_id,bizmodel_id,status,createtime",
                qFilter.toArray(), "model_id,bizmodel_id,createtime asc");
        Map<String, List<Long>> listMap = new HashMap<>(16);
        Collection<Long> exceptIds = new HashSet<>(16);
        // requested schemes contribute their status code, other pending schemes their id
        for (DynamicObject dy : query){
            long id = dy.getLong("id");
            // The conditional promotes the int status to long, so both kinds of entry fit in the
            // List<Long>.
            listMap.computeIfAbsent(dy.getString("model_id") + "_" + dy.getString("bizmodel_id"), k -> new ArrayList<>()).add(
                    schemeIds.contains(id) ? Integer.parseInt(dy.getString("status")) : id);
        }
        // Every adjacent pair is tested, so lists with fewer than two entries
        // never fail. For [5001, 2, 3] the first entry is above 10 and the next is above 0, so
        // 5001 is flagged.
        listMap.forEach((k,v) -> {
            for (int i=0; i<v.size() - 1; i++){
                if (v.get(i) > 10 && v.get(i+1) > 0){
                    exceptIds.add(v.get(i));
                }
            }
        });

        // Any flagged entry throws, so the return below only runs when exceptIds is empty.
        if (!exceptIds.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("存在历史的接收方案未接收完成，不可以接收。",
                    "McRecSchemeService_1", "epm-epbs-business"));
        }
        return exceptIds.isEmpty();
    }

    /**
     * Status, failcount and totalcount are always written. Info is written only when non-empty, so
     * an empty info leaves the old value, and it is capped at 1996 characters plus "..." when it
     * exceeds 2000. The child tenant is notified only after the row is updated.
     */
    public void updateStatus(McRecSchemeBean bean){
        Map<String, Object> map = new HashMap<>(16);
        map.put("status", bean.getStatus().getCode());
        map.put("failcount", bean.getFailCount());
        map.put("totalcount", bean.getTotalCount());
        if (StringUtils.isNotEmpty(bean.getInfo())){
            map.put("info", bean.getInfo().length()>2000 ? bean.getInfo().substring(0,1996) + "..." : bean.getInfo());
        }
        EpbsDBUtils.updateWithUserTimeById(bean.getId(), map, "epbs_mc_recscheme");
        if (bean.getStatus() == McRecSchemeStatusEnum.ALL_RECEIVE
                || bean.getStatus() == McRecSchemeStatusEnum.CANCEL_RECEIVE
                || bean.getStatus() == McRecSchemeStatusEnum.PORTION_RECEIVE){
            McRptSchemeWebApiService.sendChildTenant(bean);
        }
    }

    /**
     * tenantInfo must hold a JSON object, since isIscData is added to it. The updated JSON is
     * stored on both the bean and the row, and info is not touched.
     */
    public void updateStatus2WaitByIsc(McRecSchemeBean bean){
        bean.setStatus(McRecSchemeStatusEnum.WAIT);
        Map<String, Object> map = new HashMap<>(16);
        map.put("status", bean.getStatus().getCode());
        map.put("failcount", bean.getFailCount());
        map.put("totalcount", bean.getTotalCount());
        String tenantInfo = bean.getTenantInfo();
        JSONObject jsonObject = JSONObject.parseObject(tenantInfo);
        jsonObject.put("isIscData", true);
        bean.setTenantInfo(jsonObject.toJSONString());
        map.put("tenantinfo", bean.getTenantInfo());
        EpbsDBUtils.updateWithUserTimeById(bean.getId(), map, "epbs_mc_recscheme");
    }
}
