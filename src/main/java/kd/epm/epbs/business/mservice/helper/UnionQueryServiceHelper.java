/*
 * Runs a join job described by JSON through the AlgoX engine once per session, caches its
 * resulting DataSet in the session cache, and serves later calls from that cache. Each call
 * returns the raw DataSet as a stream, a count-only empty list, or one page taken from a paged
 * view built on first use. Any failure is logged and rethrown as EpbsDBException.
 */
package kd.epm.epbs.business.mservice.helper;

import com.google.common.cache.Cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizUnionJsonRequest;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;

public class UnionQueryServiceHelper {
    private static final Log log = LogFactory.getLog(UnionQueryServiceHelper.class);

    public static BizResultDataSet queryWithJson(Cache<String, BizModelQueryResultReader> sessionCache, BizUnionJsonRequest request, boolean isStream) {
        try {
            BizModelQueryResultReader reader = sessionCache.getIfPresent(request.getSession());

            List<RowMeta> outRowMetas = new ArrayList<>(4);
            // Only a session without a cached reader runs the job. Later calls for the same
            // session reuse the cached DataSet without recomputing.
            if (null == reader) {
                //AlgoX
                long t = System.currentTimeMillis();
                JobWrapper jobWrapper = JobWrapperFactory.factory(JobTypeEnum.JOIN);
                DAGForest dagForest = new DAGForest();
                jobWrapper.treePlanting(dagForest, request.getJson());
                FuncEnv[] funcEnvs = null;
                if (null != request.getEnvs()) {
                    funcEnvs = request.getEnvs().toArray(new FuncEnv[0]);
                }
                // The callback caches a reader for the first DataSetOutput found and stops, so
                // only one output is kept and its row meta is recorded.
                jobWrapper.submit(dagForest.getTop(), (session, outputs) -> {
                    for (Map.Entry<String, Output> entry : outputs.entrySet()) {
                        Output out = entry.getValue();
                        if (out instanceof DataSetOutput) {
                            outRowMetas.add(out.getRowMeta());
                            DataSet rows = session.readDataSet(((DataSetOutput) out).getId());
                            sessionCache.put(request.getSession(), new BizModelQueryResultReader(rows));
                            break;
                        }
                    }
                }, funcEnvs);
                log.info("==================AlgoX use time ["+(System.currentTimeMillis()-t)+"]====================");
                // A missing reader after submit means the job produced no DataSetOutput.
                reader = sessionCache.getIfPresent(request.getSession());
                if (null == reader) {
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Run AlgoX Job Error.");
                }
            }
            // Row metadata comes from the request first, then from the job output seen in this
            // call, then from the cached DataSet.
            RowMeta rowMeta = request.buildRowMeta();
            if (null == rowMeta && !outRowMetas.isEmpty()) {
                rowMeta = outRowMetas.get(0);
            } else if (null == rowMeta && null != reader.getDataSet()) {
                rowMeta = reader.getDataSet().getRowMeta();
            }
            if (null != reader.getDataSet()) {
                if (isStream) {
                    return new BizResultDataSet(reader.getDataSet(), null);
                }
                // The paged view is built once per cached reader and reused for every later page
                // request in the session.
                if (null == reader.getPagerDataSet()) {
                    MDDQueryServiceHelper.buildPDSFromDateSet(reader, rowMeta, request);
                }
                if (request.isCountOnly()) {
                    return new BizResultDataSet(new ArrayList<>(1), rowMeta);
                }
                return new BizResultDataSet(reader.getPagerDataSet().getDataByPage(request.getPager().getCurrPage(), request.getPager().getPageSize()), rowMeta);
            } else {
                return new BizResultDataSet(new ArrayList<>(), rowMeta);
            }
        } catch (Exception e) {
            // Every exception is logged and rewrapped with DBQ_1002, including the EpbsDBException
            // raised above.
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(),e);
        }
    }
}
