/*
 * Collects rows for the epbs_mc_snapshot_detail entity for one batch and saves them in bulk.
 * newInstance loads the entity metadata and adds a first row carrying the pre-text. Each newDy
 * call then appends a row built from a scheme detail and makes it the current row. setBiz,
 * setBigText and getDynamic2Bean all work on that current row, so newDy must come first. save
 * writes everything gathered so far and empties the list.
 */
package kd.epm.epbs.business.erp.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * 数据模板
 */
public class McSnapshotDynamicBuilder {

    private MainEntityType mainEntityType;

    /**
     * Rows waiting to be saved, in the order they were added. getList returns this live list
     * rather than a copy, and save empties it.
     */
    List<DynamicObject> list = new ArrayList<>(16);

    private Long schemeId;

    private Long batchId;

    /**
     * Row that the chained setters write to. It stays null until the first newDy call, so calling
     * setBiz, setBigText or getDynamic2Bean before that throws a NullPointerException.
     */
    private DynamicObject cur;

    private McSnapshotDynamicBuilder() {

    }

    public static McSnapshotDynamicBuilder newInstance(Long schemeId, Long batchId, String preText) {
        McSnapshotDynamicBuilder mcSnapshotDynamicBuilder = new McSnapshotDynamicBuilder();
        mcSnapshotDynamicBuilder.batchId = batchId;
        mcSnapshotDynamicBuilder.schemeId = schemeId;
        // Resolved once per builder, and every row from initFirstRow and newDy is created from
        // this type.
        mcSnapshotDynamicBuilder.mainEntityType = EntityMetadataCache.getDataEntityType("epbs_mc_snapshot_detail");
        // Runs last because the first row reads batchId and mainEntityType, which must already be
        // set.
        mcSnapshotDynamicBuilder.initFirstRow(preText);
        return mcSnapshotDynamicBuilder;
    }

    /**
     * The pre-text row always gets detailid 1 and blank strategynum and entitynumber, and it sets
     * no optype, so it cannot be mistaken for a scheme detail. It does not become cur.
     */
    private void initFirstRow(String preText) {
        // 1 前文本
        DynamicObject firstRow = DynamicObjectUtils.newDynamicObject(mainEntityType);
        firstRow.set("batchid", batchId);
        firstRow.set("detailid", 1L);
        firstRow.set("strategynum", "");
        firstRow.set("entitynumber", "");
        firstRow.set("data", preText);
        list.add(firstRow);
    }


    public List<DynamicObject> getList() {
        return list;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getBatchId() {
        return batchId;
    }

    public McSnapshotDynamicBuilder newDy(McDisSchemeDetailBean bean) {
        cur = DynamicObjectUtils.newDynamicObject(mainEntityType);
        cur.set("batchid", batchId);
        cur.set("detailid", bean.getId());
        cur.set("strategynum", bean.getStrategyNum());
        cur.set("entitynumber", bean.getEntityNumber());
        cur.set("optype", bean.getOpType());
        // The row joins the list when it is created, so later setter calls change the same object
        // that save will write.
        list.add(cur);
        return this;
    }

    public McSnapshotDynamicBuilder setBiz(Long bizId) {
        cur.set("bizid", bizId);
        return this;
    }

    public McSnapshotDynamicBuilder setBiz(Long bizId, String bizNum) {
        setBiz(bizId);
        cur.set("biznum", bizNum);
        return this;
    }

    /**
     * Wraps whatever row is current, so the result reflects every setter call made so far on the
     * latest newDy row.
     */
    public McSnapshotBean getDynamic2Bean() {
        return new McSnapshotBean(cur);
    }

    public McSnapshotDynamicBuilder setBigText(String remark, String data) {
        //只用来存储基本的字符串
        cur.set("data", data);
        cur.set("remark", remark);
        return this;
    }


    public void save() {
        // Hands the list to BatchProcessHelper.batchConsume with a batch size of 5000. Each batch
        // it gives the callback is saved through SaveServiceHelper.save inside TXUtils.requiresNew
        // under the name "mc_snapshot".
        BatchProcessHelper.batchConsume(list, 5000, e ->
                TXUtils.requiresNew("mc_snapshot", tx -> SaveServiceHelper.save(e.toArray(new DynamicObject[0]), false))
        );
        // Clearing the list means a second save call does not write the same rows again. Rows
        // added later start a fresh list.
        list.clear();
    }


}
