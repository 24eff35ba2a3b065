/*
 * Starts the integration trigger that copies scheme data to a tenant, creating a trigger scheme
 * for each batch and tenant on demand. startIntegrate finds or clones the trigger and resolves two
 * data sources: the master tenant's as source and the given tenant's as target. It then runs the
 * trigger with the batch id as its only parameter. Trigger numbers are the prefix, the batch id,
 * an underscore and the tenant id; getBatchIdAndSrcCstyTenantId splits them back, and
 * deleteTriggerScheme matches them by prefix. upgradeWebApi imports the web API resource only when
 * it is absent.
 */
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.IscServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.bean.IscResult;
import kd.epm.epbs.common.util.CloneHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;

public class ErpIscIntegrateService {

    private static final Log log = LogFactory.getLog(ErpIscIntegrateService.class);
    //执行方案编码
    public static final String ISC_TRIGGER_NUMBER = "epbs_mc_snapshot_detail-epbs_mc_todolist";
    /***
     * 执行方案编码前缀
     */
    public static final String ISC_TRIGGER_EXECUTION_NUMBER = "epbs_mc_";

    /**
     * 启动执行方案
     *
     * @param schemeBean
     * @return
     */
    public IscResult startIntegrate(McSchemeBean schemeBean, Long tenantId) {
        try {
            //导入并获取执行方案
            DynamicObject tigger = importIntegrateScheme(schemeBean.getBatchId(), tenantId);
            long masterTenantId = CtsyTenantServiceHelper.getMasterCtsyTenantDy().getLong("id");
            // Both tenants are looked up in one call, and the result map is keyed by tenant id.
            Map<Long, String> id2isclinkSourceNumberMap = CtsyTenantServiceHelper.queryIscDataSourceMap(Arrays.asList(tenantId, masterTenantId));
            String srcDataSourceNumber = id2isclinkSourceNumberMap.get(masterTenantId);
            // Only the target tenant must have an entry; without one the call fails with that
            // tenant id in the message.
            if (id2isclinkSourceNumberMap.containsKey(tenantId)) {
                String tarDataSourceNumber = id2isclinkSourceNumberMap.get(tenantId);
                return executeTriggerScheme(tigger.getString("number"), srcDataSourceNumber, tarDataSourceNumber, schemeBean.getBatchId());
            } else {
                return IscResult.ofFail(String.format(ResManager.loadKDString("找不到可用的租户信息：%s", "ErpIscIntegrateService_1", "epm-epbs-business"), tenantId));
            }
        } catch (Exception e) {
            log.error(e);
            return IscResult.ofFail(e.getMessage());
        }
    }

    private IscResult executeTriggerScheme(String tigger_number, String srcDsNumber, String tarDsNumber, Long batchId) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("batchId", batchId);
        return IscServiceHelper.executeWithRealDataSource(tigger_number, srcDsNumber, tarDsNumber, params);
    }

    /***
     *  通过方案and 租户id判断执行方案是否存在，如果已存在则获取，如果不存在则导入
     * @param batchId
     * @param cstyTenantId
     * @return
     */
    private DynamicObject importIntegrateScheme(Long batchId, Long cstyTenantId) {
        // Cached per thread by batch and tenant, so repeated calls on the same thread reuse the
        // first result without querying again.
        return (DynamicObject) ThreadCache.get("isc_data_copy_trigger" + batchId + "_" + cstyTenantId, () -> {
            // Batch 42 and tenant 7 give the number "epbs_mc_42_7".
            String tarTiggerNumer = ISC_TRIGGER_EXECUTION_NUMBER + batchId + "_" + cstyTenantId;
            DynamicObject query = QueryServiceHelper.queryOne("isc_data_copy_trigger", "id,number,name",
                    new QFilter("number", "=", tarTiggerNumer).toArray());
            if (query == null) {
                String number = ISC_TRIGGER_NUMBER;
                DynamicObject filterScheme = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger",
                        new QFilter("number", "=", number).toArray());
                // If the template trigger does not exist, its resource is imported and the
                // template is loaded again.
                if (filterScheme == null) {
                    //模板方案不存在时先导入资源
                    IscServiceHelper.importResource("isc/epbs_mc_snapshot_detail-epbs_mc_todolist_DF97.dts");
                    filterScheme = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger",
                            new QFilter("number", "=", number).toArray());
                }
                // The copy gets a new global id and the per-batch number, so it is saved as a
                // separate record and the template stays as it was.
                query = CloneHelper.clone(filterScheme);
                query.set("id", GlobalIdUtil.genGlobalLongId());
                query.set("number", tarTiggerNumer);
                SaveServiceHelper.save(new DynamicObject[]{query});
            }
            return query;
        });
    }

    /***
     * 取BatchId and 租户id从执行方案编码
     * @param triggerNumber
     * @return
     */
    public static Pair<Long, String> getBatchIdAndSrcCstyTenantId(String triggerNumber) {
        // Strips the prefix: "epbs_mc_42_7" becomes "42_7", which yields (42, "7"). The split
        // limit of 2 keeps any further underscores in the second part, which is returned as a
        // string.
        String s = triggerNumber.substring(ErpIscIntegrateService.ISC_TRIGGER_EXECUTION_NUMBER.length());
        String[] s1 = s.split("_", 2);
        return Pair.onePair(IDUtils.toLong(s1[0]), s1[1]);
    }

    /**
     * 删除不再使用的执行方案
     *
     * @param batchId
     */
    public static void deleteTriggerScheme(Long batchId) {
        // The trailing underscore keeps batch 4, with prefix "epbs_mc_4_", from matching the
        // triggers of batch 42.
        String prefix = ISC_TRIGGER_EXECUTION_NUMBER + batchId + "_";
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("isc_data_copy_trigger", "id,number",
                new QFilter("number", "like", prefix + "%").toArray())) {
            String number = row.getString("number");
            // Each number is checked again in Java, so only rows that literally start with the
            // prefix are deleted, whatever else the like pattern matched.
            if (number != null && number.startsWith(prefix)) {
                ids.add(row.getLong("id"));
            }
        }
        // No delete call is made when no trigger matched.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete("isc_data_copy_trigger",
                    new QFilter("id", "in", ids).toArray());
        }
    }

    /**
     * 检查升级WebApi资源
     */
    public static void upgradeWebApi() {
        // The import runs only when no web API with this number exists, so repeated calls do not
        // import it twice.
        if (!QueryServiceHelper.exists("isc_apic_webapi", new QFilter("number", "=", "epbs_mc_webapi").toArray())) {
            IscServiceHelper.importResource("isc/epbs_mc_webapi_9895.dts");
        }
    }
}
