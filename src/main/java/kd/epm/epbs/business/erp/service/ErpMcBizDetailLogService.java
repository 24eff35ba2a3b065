/*
 * Writes and reads per-item execution detail records of the form "epbs_mc_exec_detaillog". save
 * looks up the notice by id once and stamps every record with that notice's batch, scheme and
 * target model ids, one shared timestamp and the current user name; each record then gets its own
 * item fields. query reads the same form through LogORM one page at a time. It returns a JSON
 * string whose "columns" value names the fields and whose "data" array holds one value list per
 * row.
 */
package kd.epm.epbs.business.erp.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McRecieveLogBean;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;

public class ErpMcBizDetailLogService {

    /**
     * Entity id shared by save and query, so records written by save are the ones query reads
     * back.
     */
    private static String FORM_ID = "epbs_mc_exec_detaillog";

    private final static String COLUMNS = "detailid,strategynum,status,bizid,biznum,entitynumber,opdate,username";

    /**
     * Instances hold no state; getInstance builds a new one on every call.
     */
    private ErpMcBizDetailLogService() {
    }

    public static ErpMcBizDetailLogService getInstance() {
        return new ErpMcBizDetailLogService();
    }

    public void save(Long mcNoticeId, List<McRecieveLogBean> list) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(FORM_ID);
        McSchemeNoticeBean noticeBean = McSchemeNoticeService.getInstance().get(mcNoticeId);
        // The time and user are read once before batching, so every record from one save call
        // carries the same opdate and username.
        Date now = TimeServiceHelper.now();
        String user = RequestContext.getOrCreate().getUserName();
        // batchConsume is given the list with 5000 as the batch size, and each
        // SaveServiceHelper.save call covers only the records of the slice it is handed.
        BatchProcessHelper.batchConsume(list, 5000, e -> {
            List<DynamicObject> saveList = new ArrayList<>(e.size());
            for (McRecieveLogBean t : e) {
                DynamicObject dy = DynamicObjectUtils.newDynamicObject(mainEntityType);
                dy.set("batchid", noticeBean.getBatchId());
                dy.set("schemeid", noticeBean.getSchemeId());
                dy.set("tarmodel", noticeBean.getTarModelId());
                dy.set("tarbizmodel", noticeBean.getTarBizModelId());
                dy.set("opdate", now);
                dy.set("username", user);
                dy.set("strategynum", t.getStrategyNum());
                dy.set("detailid", t.getDetailId());
                dy.set("status", t.getStatus());
                dy.set("biznum", t.getBizNumber());
                dy.set("entitynumber", t.getEntitynumber());
                dy.set("bizname", t.getBizName());
                dy.set("bizid", t.getBizId());
                saveList.add(dy);
            }
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        });
    }

    public String query(QFilter qFilter, int start, int size) {
        JSONObject json = new JSONObject(2);
        json.put("columns", COLUMNS);
        JSONArray jsonArray = new JSONArray(1000);
        json.put("data", jsonArray);
        // Splitting COLUMNS keeps each row list in the same order as the "columns" header, so
        // index 0 is detailid and index 7 is username.
        String[] cols = COLUMNS.split(",");
        // start and size select the page. try-with-resources closes the DataSet even if reading a
        // row fails.
        try (DataSet rows = LogORM.create().queryDataSet(FORM_ID, COLUMNS, qFilter.toArray(), start, size)) {
            Row next;
            while (rows.hasNext()) {
                next = rows.next();
                List<Object> list = new ArrayList<>(cols.length);
                for (String col : cols) {
                    list.add(next.get(col));
                }
                jsonArray.add(list);
            }
        }
        return json.toJSONString();
    }
}
