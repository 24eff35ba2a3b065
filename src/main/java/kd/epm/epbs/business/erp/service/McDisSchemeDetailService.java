/*
 * Singleton service that writes and reads detail rows of the epbs_mc_scheme_detail entity for one
 * scheme. saveNewList replaces every row of a scheme and strategy pair, saving in chunks of 5000
 * and then updating the scheme's modify time. Reads go through getIds, which collects matching ids
 * newest first, and queryList(ids), which loads the full rows for those ids. batchDealDetails
 * combines the two, fetching all ids once and then handing the consumer one loaded chunk at a
 * time.
 */
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;

public class McDisSchemeDetailService {
    private final static McDisSchemeDetailService mcSchemeService = new McDisSchemeDetailService();
    public static McDisSchemeDetailService getInstance(){
        return mcSchemeService;
    }

    private McDisSchemeDetailService(){}
    /**
     * 保存方案明细（先删除同方案同策略的旧明细）
     */
    public void saveNewList(long schemeId, String strategyNum, List<McDisSchemeDetailSaveBean> mcDisSchemeDetailList){
        // 清理旧数据
        DeleteServiceHelper.delete("epbs_mc_scheme_detail",
                new QFilter("scheme","=",schemeId)
                        .and("strategynum","=",strategyNum).toArray());

        // Each chunk is turned into new entity objects stamped with the scheme id and strategy
        // number and stored in one save call; the delete above must run first, or old rows for the
        // same scheme and strategy would stay beside the new ones.
        BatchProcessHelper.batchConsume(mcDisSchemeDetailList, 5000, e -> {
            List<DynamicObject> dynamicObjectList = new ArrayList<>(e.size());
            for (McDisSchemeDetailSaveBean disSchemeDetail : e) {
                DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject("epbs_mc_scheme_detail");
                dynamicObject.set("scheme", schemeId);
                dynamicObject.set("strategynum", strategyNum);
                dynamicObject.set("bizid", disSchemeDetail.getBizId());
                dynamicObject.set("entitynumber", disSchemeDetail.getEntityNumber());
                dynamicObject.set("config", disSchemeDetail.getConfig());
                dynamicObject.set("optype", disSchemeDetail.getOpType());
                dynamicObjectList.add(dynamicObject);
            }
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        });

        // 更新方案的modifyTime
        McSchemeService.getInstance().updateModifyTime(schemeId);
    }

    /**
     * 查询全量数据(按照创建时间倒序排序)
     */
    @Deprecated
    public List<McDisSchemeDetailBean> queryList(long schemeId, int top){
        // The top argument is not used: every id of the scheme is collected and then loaded in a
        // single query.
        return queryList(getIds(new QFilter("scheme","=",schemeId)));
    }

    public List<McDisSchemeDetailBean> queryList(List<Long> ids){
        // Rows come back ordered by creation time, newest first, whatever the order of the ids
        // passed in.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "epbs_mc_scheme_detail",
                "id,scheme,strategynum,bizid,entitynumber,config,optype",
                new QFilter("id","in", ids).toArray(),
                "createtime desc");
        List<McDisSchemeDetailBean> list = new ArrayList<>(dynamicObjects.size());
        for(DynamicObject dynamicObject : dynamicObjects){
            list.add(new McDisSchemeDetailBean(dynamicObject));
        }
        return list;
    }

    public void batchDealDetails(long schemeId, int size, Consumer<List<McDisSchemeDetailBean>> consumer) {
        // A zero or negative batch size returns without querying and without calling the consumer.
        if (size <= 0) {
            return;
        }
        // Ids are read once up front, then each chunk of at most size ids is loaded with queryList
        // and given to the consumer, so only one chunk of full rows is held at a time.
        BatchProcessHelper.batchConsume(getIds(new QFilter("scheme", "=", schemeId)), size, e -> consumer.accept(queryList(e)));
    }

    public List<Long> getIds(QFilter qFilter){
        // Reads only the id column and unboxes each value with getLong, newest first.
        return QueryServiceHelper.query(getClass().getName(), "epbs_mc_scheme_detail",
                "id", qFilter.toArray(), "createtime desc"
        ).stream().map(item -> item.getLong("id")).collect(Collectors.toList());
    }
}
