/*
 * Runs a fixed sample query job on a pool, or triggers that run remotely in another app. testStart
 * submits a task to the EPBS_MDDQUERY_POOLS pool. The task builds a QUERY job wrapper, plants a
 * DAG from a JSON plan and submits the DAG's top with a print callback. dispatch resolves an app
 * route and invokes testStart through a named service factory.
 */
package kd.epm.epbs.business.dataengine;

import java.util.Collections;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.computing.outputs.OutputDataSetPrintCallback;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.utils.DispatchUtils;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;

public class StartHelper {

    private static final Log log = LogFactory.getLog(StartHelper.class);
    /**
     * One shared pool serves every testStart call.
     */
    private static final ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_MDDQUERY_POOLS);


    public static void testStart() {

        // testStart only submits the work and returns without waiting for the job.
        tps.execute(() -> {
            try {
                long t = System.currentTimeMillis();
                // The plan reads fid and fnumber from t_epbs_apptype in batches of 1000 where fid
                // > 0, with parallelism 4 and 4 partitions. It passes them through one FLATMAP
                // step into a DATASET output.
                String json = "{\"config\":{\"commitTimeout\":60,\"parallelism\":4,\"partitions\":4,\"runningTimeout\":3600,\"title\":\"4GWDL4ERFA91\"},\"input\":{\"sources\":[{\"number\":\"DB_STREAMtest01\",\"type\":\"DB_STREAM\",\"params\":{\"algoKey\":\"test_t_epbs_apptype\",\"route\":\"epm.epdm\",\"table\":\"t_epbs_apptype\",\"selects\":\"fid,fnumber\",\"batchSize\":1000,\"condition\":\"fid>?\",\"params\":[{\"type\":\"LongType\",\"value\":0}]}}]},\"transfers\":[{\"type\":\"FLATMAP\",\"number\":\"FLATMAP_DB_STREAM_01\",\"func\":\"DB_STREAM\",\"longnumber\":\"DB_STREAMtest01,FLATMAP_DB_STREAM_01\",\"parent\":[\"DB_STREAMtest01\"],\"express\":{},\"rowMeta\":[{\"name\":\"fid\",\"alias\":\"fid\",\"type\":\"LongType\"},{\"name\":\"fnumber\",\"alias\":\"fnumber\",\"type\":\"StringType\"}]}],\"outputs\":[{\"number\":\"output01\",\"parent\":\"FLATMAP_DB_STREAM_01\",\"type\":\"DATASET\",\"rowMeta\":[{\"name\":\"fid\",\"alias\":\"fid\",\"type\":\"LongType\"},{\"name\":\"fnumber\",\"alias\":\"fnumber\",\"type\":\"StringType\"}],\"params\":{}}]}";
                JobWrapper jobWrapper = JobWrapperFactory.factory(JobTypeEnum.QUERY);
                DAGForest dagForest = new DAGForest();
                // treePlanting fills the forest from the JSON, so it must run before getTop is
                // read.
                jobWrapper.treePlanting(dagForest, json);
                jobWrapper.submit(dagForest.getTop(), new OutputDataSetPrintCallback(false, null));
                // The elapsed time covers both planting and submission.
                log.info("==================AlgoX use time [" + (System.currentTimeMillis() - t) + "]====================");

            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        });
    }


    /**
     * The app number is turned into a route, then "testStart" on "ComputeService" is called in the
     * "epm" cloud with an empty parameter map.
     */
    public static void dispatch(String appNum) {
        String appId = DispatchUtils.getAppRoute(appNum);

        String clazzPath = "kd.epm.epdm.servicehelper.ServiceFactory";
        AppBizServiceHelper.invokeBizServiceByGivenClassPath("epm",appId,clazzPath,"ComputeService","testStart", Collections.EMPTY_MAP);
    }

}
