/*
 * Supplies the default behaviour behind IOlapLogListFunction for a multidimensional operation-log
 * list. Member numbers pass through unchanged, operation-type filtering is handed to
 * OlapAuditService, and operation types and targets are turned into display text. Two lazily
 * filled per-instance maps cache those descriptions. So setModelId must be called before the first
 * getOpTypeDesc, and once the type map is loaded a later model change is not picked up.
 */
package kd.epm.epbs.business.log;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.commontype.CommonTypeHelper;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.log.audit.OlapAuditService;
import kd.epm.epbs.common.util.ModelUtil;

import org.elasticsearch.index.query.BoolQueryBuilder;

/**
 * 操作日志列表通用扩展插件
 */
public class CommonOlapLogListFunction implements IOlapLogListFunction {

    protected static final Log log = LogFactory.getLog(CommonOlapLogListFunction.class);


    /**
     * Model whose application type selects which operation types are loaded; boxed, so it stays
     * null until setModelId is called.
     */
    private Long modelId;

    @Override
    public Long getModelId() {
        return modelId;
    }

    /**
     * Returns this so the instance can be created and configured in one expression, as in new
     * CommonOlapLogListFunction().setModelId(id).
     */
    public CommonOlapLogListFunction setModelId(long modelId) {
        this.modelId = modelId;
        return this;
    }


    @Override
    public String dealMemberNumber(String dimNumber, String memberNumber) {
        return memberNumber;
    }

    @Override
    public void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam) {
        OlapAuditService.getInstance().buildOperateType(conditionBuilder, queryParam.getTransactionTag());
    }

    @Override
    public String getOpTypeDesc(String optype, String formId) {
        return getOpTypeList().get(optype);
    }

    /**
     * Cache from entity number to localized display name, created on the first non-empty lookup.
     */
    private Map<String, String> entityMap = null;

    private Map<String, String> opTypeMap;

    @Override
    public String getOpTargetDesc(String optarget) {
        if (StringUtils.isEmpty(optarget)) {
            return optarget;
        }
        if( null == entityMap){
            entityMap = Maps.newLinkedHashMapWithExpectedSize(100);
        }
        // Entities without metadata or display name, and lookups that throw, cache the number
        // itself. So each target hits the metadata cache at most once per instance; for example,
        // an unknown number comes back unchanged on every call.
        String entityName = entityMap.computeIfAbsent(optarget, f ->{
            try {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(f);
                if( null == type || null == type.getDisplayName() ){
                    return f;
                }
                return type.getDisplayName().getLocaleValue();
            } catch (Exception ex){
                log.warn("parse-metadata-error", ex);
                return f;
            }
        });
        return entityName;
    }

    protected Map<String, String> getOpTypeList() {
        // Loaded once per instance from the common-type records of kind olapoptype for the model's
        // app number; duplicate numbers make Collectors.toMap throw IllegalStateException.
        if (opTypeMap == null) {
            DynamicObjectCollection list = CommonTypeHelper.query(CommonTypeHelper.getCommonQfilter("olapoptype", ModelUtil.getAppType(getModelId()).getAppNum()));
            opTypeMap = list.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getString("name")));
        }
        return opTypeMap;
    }
}
