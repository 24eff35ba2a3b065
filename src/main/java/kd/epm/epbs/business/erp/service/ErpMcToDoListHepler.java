/*
 * Queries and deletes to-do rows of the form "epbs_mc_todolist". The query methods are scoped by
 * batch id and by the tenant part of a tenant string. Row queries read a fixed field list through
 * a DataSet and turn each row into a McToDoListBean with gen. queryMcToDoIdSet and
 * queryMcToDoList(Collection) work as a pair: the first returns ids of rows with a strategy
 * number, and the second loads full beans for such ids.
 */
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.epm.epbs.common.annotation.StableApi;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 待办任务
 */
public class ErpMcToDoListHepler {


    /**
     * The field list must hold every column that McToDoListBean.gen reads from a row.
     */
    protected static String selectFields() {
        return "id,batchid,detailid,bizid,biznum,data,optype,entitynumber,remark,strategynum";
    }

    public static String queryPreText(McSchemeNoticeBean bean) {
        // The preceding text is the data field of the row with detailId 1 for the notice's batch
        // and tenant.
        QFilter qf = getQFilter(bean.getBatchId(), bean.getTenantinfo()).and("detailId", "=", 1L);
        return QueryServiceHelper.queryOne("epbs_mc_todolist", "data", qf.toArray()).getString("data");
    }

    protected static QFilter getQFilter(Long batchId, String tenant) {
        // Only the text before the first ':' is compared with tenant, so "abc:123" matches tenant
        // "abc". A string without ':' is used whole.
        QFilter qFilter = new QFilter("batchid", "=", batchId).and("tenant", "=", tenant.split(":")[0]);
        return qFilter;
    }

    @StableApi
    public static Set<Long> queryMcToDoIdSet(McSchemeNoticeBean bean) {
        // Only rows that have a strategy number are collected, and only their ids are read.
        QFilter qf = getQFilter(bean.getBatchId(), bean.getTenantinfo()).and("strategynum", "is not null", null);
        Set<Long> idLongSet = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("epbs_mc_todolist", "epbs_mc_todolist", "id", qf.toArray(), null)) {
            dataSet.forEachRemaining(row -> idLongSet.add(row.getLong("id")));
        }
        return idLongSet;
    }

    @StableApi
    public static List<McToDoListBean> queryMcToDoList(Collection<Long> idLongCollection) {
        QFilter qFilter = new QFilter("id", "in", idLongCollection);
        return getList(qFilter);
    }

    public static List<McToDoListBean> queryMcToDoList(String tenant, Long batchId, String strageynum) {
        return queryMcToDoList(tenant, batchId, strageynum, null);
    }

    /**
     * The entity filter is added only for a non-empty entitynumber. The three-argument overload
     * passes null, so it returns rows for every entity.
     */
    public static List<McToDoListBean> queryMcToDoList(String tenant, Long batchId, String strageynum, String entitynumber) {
        QFilter qf = getQFilter(batchId, tenant).and("strategynum", "=", strageynum);
        if (StringUtils.isNotEmpty(entitynumber)) {
            qf.and("entitynumber", "=", entitynumber);
        }
        return getList(qf);
    }

    private static List<McToDoListBean> getList(QFilter qf) {
        List<McToDoListBean> list = new ArrayList<>(100);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("epbs_mc_todolist", "epbs_mc_todolist", selectFields(), qf.toArray(), null)) {
            dataSet.forEachRemaining(row -> list.add(McToDoListBean.gen(row)));
        }
        return list;
    }

    /**
     * All to-do rows of the batch are deleted; the filter is on batchid only.
     */
    public static void deleteMcToDoList(Long schemeId, Long batchId) {
        DeleteServiceHelper.delete("epbs_mc_todolist", new QFilter[]{
                new QFilter("batchid", "=", batchId)
        });
    }
}
