/*
 * Template for building and saving a scheme snapshot: the final execute drives it, and subclasses
 * supply createSnapshot. execute first calls init, which stores the context data as the map read
 * by getModelId and getBizModelId. init also creates a snapshot builder seeded with the scheme id,
 * the batch id and the JSON of the model's master strategies. execute then loads the scheme's
 * detail rows, passes them with the builder to createSnapshot, and saves the builder only if that
 * succeeds. Exceptions become a failed result carrying their message.
 */
package kd.epm.epbs.business.erp.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.spi.ISpiService;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;

public abstract class AbstractErpMcSnapshotService implements ISpiService<EpbsAppContext<Map<String, Object>>, EpbsOperationResult> {

    private static final Log log = LogFactory.getLog(AbstractErpMcSnapshotService.class);
    /**
     * Rebuilt by init on every execute call; createSnapshot fills it and execute saves it.
     */
    private McSnapshotDynamicBuilder mcSnapshotDynamicBuilder;
    /**
     * Replaced by the context data in init; until then the getters read an empty map and return
     * null.
     */
    private Map<String, Object> map = new HashMap<>(16);

    /**
     * 查询映射关系
     *
     * @param schemeId 方案id
     * @return
     */
    protected List<McDisSchemeDetailBean> queryMcDisSchemeDetail(Long schemeId) {
        // Loads the scheme's detail rows through McDisSchemeDetailService; the method is
        // protected, so a subclass can replace the lookup.
        return McDisSchemeDetailService.getInstance().queryList(schemeId, -1);
    }

    /**
     * 模型 id
     *
     * @return
     */
    protected Long getModelId() {
        // A plain cast: the data must hold a Long under modelId, and an Integer value would throw
        // ClassCastException.
        return (Long) map.get("modelId");
    }

    /**
     * 业务模型 id
     *
     * @return
     */
    protected Long getBizModelId() {
        return (Long) map.get("bizModelId");
    }


    /**
     * 生成快照，成功后保存
     *
     * @param context
     * @return
     */
    @Override
    public final EpbsOperationResult execute(EpbsAppContext<Map<String, Object>> context) {
        EpbsOperationResult res;
        try {
            // Must run first, because getModelId and the builder depend on the map and the builder
            // that init sets.
            init(context.getData());
            List<McDisSchemeDetailBean> mcDisSchemeDetailBeans = queryMcDisSchemeDetail(IDUtils.toLong(context.getData().get("schemeId")));
            res = createSnapshot(mcDisSchemeDetailBeans, mcSnapshotDynamicBuilder);
            if (res.isSuccess()) {
                // Saving happens only on success, so a failed createSnapshot leaves nothing saved
                // by this method.
                mcSnapshotDynamicBuilder.save();
            }
        } catch (Exception e) {
            log.error(e);
            res = new EpbsOperationResult(false, e.getMessage());
        }
        return res;
    }

    private void init(Map<String, Object> data) {
        map = data;
        Map<String, McStrategyBean> masterBeans = ErpMcStrategyHelper.getMasterBeans(getModelId());
        // Each master strategy becomes one JSON object, so two strategies produce
        // {"strategys":[{...},{...}]}.
        JSONArray jsonArray = masterBeans.values().stream().map(e -> e.toJSONObject()).collect(Collectors.toCollection(JSONArray::new));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("strategys", jsonArray);
        // The strategy JSON string is stored in the builder together with the scheme id and batch
        // id parsed from the data.
        mcSnapshotDynamicBuilder = McSnapshotDynamicBuilder.newInstance(IDUtils.toLong(data.get("schemeId")), IDUtils.toLong(data.get("batchId")), jsonObject.toJSONString());
    }

    /**
     * 生成快照
     *
     * @param details
     * @param builder
     * @return
     */
    protected abstract EpbsOperationResult createSnapshot(List<McDisSchemeDetailBean> details, McSnapshotDynamicBuilder builder);

}
