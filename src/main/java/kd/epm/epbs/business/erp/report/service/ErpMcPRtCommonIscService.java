/*
 * Builds and removes the integration data-copy setup that copies one report execution record's
 * rows of a given table. initIntegrateModel syncs the table's metadata into an integration schema
 * and builds a data-copy definition whose column mappings come from that schema. It also builds a
 * manual trigger, filtered by the record id and wired to four callback handlers. Both objects are
 * keyed by the execution record id, so the old pair is deleted before the new pair is saved.
 * beforeTriggerScheme passes the same id as the fbatchid parameter when the trigger runs.
 */
package kd.epm.epbs.business.erp.report.service;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.service.AbstractErpIscIntegrateService;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.IscServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

public class ErpMcPRtCommonIscService extends AbstractErpIscIntegrateService<McRptSchemeBean> {


    private String tableName;

    private DBRoute dbRoute;

    /**
     * Columns left out of the mapping; null means every schema column is mapped.
     */
    private Collection<String> disableKeyColumns;

    private ErpMcPRtCommonIscService(String tableName, DBRoute dbRoute) {
        this.dbRoute = dbRoute;
        this.tableName = tableName;
    }

    /**
     * Returns a new instance on each call, holding the given table name and route.
     */
    public static ErpMcPRtCommonIscService getInstance(String tableName, DBRoute dbRoute) {
        return new ErpMcPRtCommonIscService(tableName, dbRoute);
    }

    public ErpMcPRtCommonIscService setDisableKeyColumns(Collection<String> disableKeyColumns) {
        this.disableKeyColumns = disableKeyColumns;
        return this;
    }

    @Override
    protected String getTarDataSourceNumber(McRptSchemeBean bean) {
        CstyTenantInfo tenantBean = bean.getTenantBean();
        // Looks up the target data source number from the tenant code and account id; an empty
        // result is rejected below with a business exception.
        String tar = CtsyTenantServiceHelper.queryDsNumber(tenantBean.getTenantCode(), tenantBean.getAccountId());
        if (StringUtils.isEmpty(tar )) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到可用的目标连接信息。",
                    "ErpMcPRtCommonIscService_1", "epm-epbs-business")));
        }
        return tar;
    }

    @Override
    protected String initIntegrateModel(McRptSchemeBean bean) {
        // The synced schema id serves as both the source and the target schema, so rows are copied
        // between tables of the same layout.
        Long iscObjectId = IscServiceHelper.syncMetaDataTable("KDIERP", tableName, dbRoute);
        String datacopyNumber = "epm_mcrptscheme_" + bean.getDetail().getId();
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        // The data copy takes the execution record id as its own id, which lets delete find it by
        // that id later.
        dy.set("id", bean.getDetail().getId());
        dy.set("number", datacopyNumber);
        //获取方案名称

        String name = bean.getName().toString() + "_" + bean.getDetail().getId();
        // Names are cut to 50 characters; a 48-character scheme name with id 123 gives 52
        // characters and loses its last two.
        name = name.length() > 50 ? name.substring(0, 50) : name;
        dy.set("name", name);
        dy.set("source_schema", iscObjectId);
        dy.set("data_source", null);
        dy.set("data_target", null);
        dy.set("schema_category", 2265999944609888256L);
        dy.set("isv", "kingdee.epm");
        dy.set("mode", "BreakOnError");

        dy.set("target_schema", iscObjectId);
        DynamicObjectCollection mappingEntries = dy.getDynamicObjectCollection("mapping_entries");

        DynamicObject iscObjectDy = BusinessDataServiceHelper.loadSingle("isc_metadata_schema",
                new QFilter("id", "=", iscObjectId).toArray());

        // Each schema property becomes one mapping entry unless it is listed in disableKeyColumns.
        for (DynamicObject entryentity : iscObjectDy.getDynamicObjectCollection("prop_entryentity")) {
            String fieldKey = entryentity.getString("prop_name");
            if (disableKeyColumns != null && disableKeyColumns.contains(fieldKey)) {
                continue;
            }
            DynamicObject mappingEntry = mappingEntries.addNew();
            mappingEntry.set("mapping_tar_column", fieldKey);
            // The target fid gets a generated value instead of a copied one.
            if (fieldKey.equals("fid")) {
                mappingEntry.set("fixed_value", "#{new_int_id()}");
            } else if (fieldKey.equals("fsrcid")) {
                mappingEntry.set("candidate_key", true);
                fieldKey = "fid";
            } else if (fieldKey.equals("fbatchid")) {
                mappingEntry.set("candidate_key", true);
            }
            // Other columns keep the same name on the source and target sides.
            mappingEntry.set("mapping_src_column", fieldKey);
            mappingEntry.set("tar_desc", entryentity.getString("data_type"));
            mappingEntry.set("src_desc", entryentity.getString("data_type"));
        }

        //创建触发器
        String triggerNumber = "epm_mcrptschemetrigger_" + bean.getDetail().getId();
        DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        // The trigger shares the record id with its data copy.
        trigger.set("id", bean.getDetail().getId());
        trigger.set("number", triggerNumber);
        trigger.set("name", name);
        trigger.set("schema_category", dy.getString("schema_category"));
        trigger.set("data_copy", dy.get("id"));
        trigger.set("isv", dy.getString("isv"));
        trigger.set("trigger_type", "manual");  //触发类型：手动
        trigger.set("status", "C");  //数据同步计划状态
        trigger.set("enable", "1");
        trigger.set("thread_ubound", 3);
        trigger.set("batch_size", 1000);
        trigger.set("retry_count_str", 3);
        trigger.set("trace_all", Boolean.FALSE);
        trigger.set("contains_dynamic_filter", "1");

        //事件消息
        DynamicObjectCollection msEntry = trigger.getDynamicObjectCollection("event_handlers");
        // Sequence numbers 1 to 4 register the success and failure callbacks for the source system
        // and for the target system.
        createTriggerEventHandlers(msEntry.addNew(), 1, "OnTaskSuccess", "SourceSystem", "msvc://epm.epbs.ErpIntegrationStartUpCallBackService.successSrcCallback2Rpt");
        createTriggerEventHandlers(msEntry.addNew(), 2, "OnTaskFailed", "SourceSystem", "msvc://epm.epbs.ErpIntegrationStartUpCallBackService.failedSrcCallback2Rpt");
        createTriggerEventHandlers(msEntry.addNew(), 3, "OnTaskSuccess", "TargetSystem", "msvc://epm.epbs.ErpIntegrationStartUpCallBackService.successTarCallback2Rpt");
        createTriggerEventHandlers(msEntry.addNew(), 4, "OnTaskFailed", "TargetSystem", "msvc://epm.epbs.ErpIntegrationStartUpCallBackService.failedTarCallback2Rpt");


        //过滤字段
        DynamicObjectCollection filterParamEntry = trigger.getDynamicObjectCollection("params_entryentity");
        // The fbatchid parameter limits the copy to rows of this execution record.
        DynamicObject filterParam = filterParamEntry.addNew();
        filterParam.set("params_name", "fbatchid");
        filterParam.set("params_data_type", "integer");
        filterParam.set("params_label", "fbatchid");
        filterParam.set("params_value", bean.getDetail().getId());

        // Removes any data copy and trigger left under this id by an earlier run, since the new
        // objects reuse the same id.
        delete(bean.getDetail().getId());
        SaveServiceHelper.save(new DynamicObject[]{dy});//创建集成方案
        SaveServiceHelper.save(new DynamicObject[]{trigger});//创建trigger
        // Returns the trigger number, which is built from the record id.
        return trigger.getString("number");
    }


    private void createTriggerEventHandlers(DynamicObject entry, int seq, String datacopy_envent, String target_consumer, String event_handler) {
        entry.set("datacopy_event", datacopy_envent);
        entry.set("seq", seq);
        entry.set("target_consumer", target_consumer);
        entry.set("event_handler", event_handler);
    }

    @Override
    protected void beforeTriggerScheme(McRptSchemeBean mcRptSchemeBean, Map<String, Object> params) {
        // Sets the fbatchid parameter to the record id before the parent's pre-trigger handling
        // runs.
        params.put("fbatchid", mcRptSchemeBean.getDetail().getId());
        super.beforeTriggerScheme(mcRptSchemeBean, params);
    }
    /**
     * Deletes the data copy and the trigger that share this id.
     */
    public static void delete(Long id) {
        DeleteServiceHelper.delete("isc_data_copy", new QFilter("id", "=", id).toArray());
        DeleteServiceHelper.delete("isc_data_copy_trigger", new QFilter("id", "=", id).toArray());
    }
}
