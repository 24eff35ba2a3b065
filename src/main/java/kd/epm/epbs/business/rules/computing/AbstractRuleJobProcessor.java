/*
 * Builds and submits a rule computation as a job graph: a root job, one parallel job per generated
 * JSON, and an end job that depends on all the parallel jobs. The four steps run as a pipeline in
 * ChainProcessor, each receiving the previous step's response. The pipeline stops passing work
 * along once a response is null or reports failure. Steps share state through instance fields: the
 * root job number and parallel job numbers are set in earlier steps and read when the dependency
 * trees are submitted. Subclasses change only how the rules job request is built.
 */
package kd.epm.epbs.business.rules.computing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.bean.RulesJobRequest;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;
import kd.epm.epbs.business.dataengine.schedule.helper.RuleJobServiceHelper;

public abstract class AbstractRuleJobProcessor implements RuleJobProcessor {

    protected final JobServiceHelper jobServiceHelper;
    protected final EPDMComputeRequest request;
    protected final ChainProcessor<EPDMComputeResponse> chainProcessor;
    /**
     * Set by the start step and read by the submit step; unset if the start job fails.
     */
    protected String rootJobNumber;
    protected List<String> jobNumbers;
    protected String[] jsons;

    /**
     * Holds a seed value and a composed function; each added step is skipped once the running
     * value fails isSuccess, so the first failure is returned unchanged.
     */
    protected static class ChainProcessor<T> {
        private final T value;
        private Function<T, T> pipeLine = Function.identity();

        public ChainProcessor(T value) {
            this.value = value;
        }


        public boolean isSuccess(T t) {
            return true;
        }


        /**
         * Steps are appended to the pipeline this instance already holds and run in the order they
         * were added.
         */
        public ChainProcessor<T> addStep(Function<T, T> function) {
            pipeLine = pipeLine.andThen(input -> {
                if (!isSuccess(input)) {
                    return input;
                }
                return function.apply(input);
            });
            return this;
        }

        public T build() {
            return pipeLine.apply(value);
        }

    }

    public AbstractRuleJobProcessor(EPDMComputeRequest request) {
        this(request, JobServiceHelper.get());
    }

    public AbstractRuleJobProcessor(EPDMComputeRequest request, JobServiceHelper jobServiceHelper) {
        this.jobServiceHelper = jobServiceHelper;
        this.request = request;
        // The chain is seeded with a 200 response, and success means a non-null response whose
        // isSuccess is true.
        this.chainProcessor = new ChainProcessor<EPDMComputeResponse>(new EPDMComputeResponse(200, "")) {
            @Override
            public boolean isSuccess(EPDMComputeResponse response) {
                return Objects.nonNull(response) && response.isSuccess();
            }
        };
    }

    @Override
    public EPDMComputeResponse process() {
        ChainProcessor<EPDMComputeResponse> chain = chainProcessor
                .addStep(buildStartJob())
                .addStep(buildParallelJobs())
                .addStep(buildEndJob())
                .addStep(submitJobs());
        return chain.build();
    }

    protected Function<EPDMComputeResponse, EPDMComputeResponse> buildStartJob() {
        return epdmComputeResponse -> {
            // The root job carries no JSON and no parent task id, only the request's job type and
            // source app.
            String jobType = request.getJobType();
            String sourceApp = request.getSourceApp();
            EPDMComputeResponse response = getJobServiceHelper().create(new EPDMComputeRequest(null, jobType, null, sourceApp));
            if (!response.isSuccess()) {
                return response;
            }
            this.rootJobNumber = response.getJobNumber();
            return response;
        };
    }

    protected Function<EPDMComputeResponse, EPDMComputeResponse> buildParallelJobs() {
        // One parallel job is created per JSON under the start job's task id; for example three
        // JSONs give three jobs. The first failed create returns a response built for that task,
        // and the jsons and jobNumbers fields are left unset.
        return startJob -> {
            RulesJobRequest rulesJobRequest = getRulesJobRequest();
            String[] jsons = getJsons(rulesJobRequest);
            List<String> jobNumbers = new ArrayList<>(jsons.length);
            for (String json : jsons) {
                EPDMComputeResponse response = getJobServiceHelper().create(new EPDMComputeRequest(json, request.getJobType(), startJob.getTaskId(), request.getSourceApp()));
                if (!response.isSuccess()) {
                    return getJobServiceHelper().buildResponse(startJob.getTaskId(), response);
                }
                jobNumbers.add(response.getJobNumber());
            }
            this.jsons = jsons;
            this.jobNumbers = jobNumbers;
            // The new success response carries the rules job request as data so the end step can
            // build its JSON from it.
            EPDMComputeResponse response = new EPDMComputeResponse(200, "");
            response.setData(rulesJobRequest);
            response.setTaskId(startJob.getTaskId());
            return response;
        };
    }

    protected String[] getJsons(RulesJobRequest rulesJobRequest) {
        return RuleJobServiceHelper.buildCacheJobJson(rulesJobRequest);
    }

    protected RulesJobRequest getRulesJobRequest() {
        return RuleJobServiceHelper.buildJobRequest(request.getJson());
    }

    /**
     * Only the first job of the request is passed, together with all parallel JSONs stored by the
     * previous step.
     */
    protected String getEndJson(RulesJobRequest parallelJobsData) {
        return RuleJobServiceHelper.buildRuleJobJson(parallelJobsData, parallelJobsData.getJobs()[0], jsons);
    }

    protected Function<EPDMComputeResponse, EPDMComputeResponse> buildEndJob() {
        return parallelJobs -> {
            RulesJobRequest parallelJobsData = (RulesJobRequest) parallelJobs.getData();
            String endJson = getEndJson(parallelJobsData);
            EPDMComputeResponse response = getJobServiceHelper().create(new EPDMComputeRequest(endJson, request.getJobType(), parallelJobs.getTaskId(), request.getSourceApp()));
            if (!response.isSuccess()) {
                return getJobServiceHelper().buildResponse(parallelJobs.getTaskId(), response);
            }
            response.setTaskId(parallelJobs.getTaskId());
            return response;
        };
    }

    protected Function<EPDMComputeResponse, EPDMComputeResponse> submitJobs() {
        return endJob -> {
            // The end job is made to depend on every parallel job number, and the root is given a
            // null entry; the rest of the graph comes from buildDiffuseTrees.
            Map<String, List<String>> trees = getJobServiceHelper().buildDiffuseTrees(rootJobNumber, jobNumbers);
            trees.put(rootJobNumber, null);
            trees.put(endJob.getJobNumber(), jobNumbers);
            return getJobServiceHelper().submit(endJob.getTaskId(), trees);
        };
    }

    public JobServiceHelper getJobServiceHelper() {
        return jobServiceHelper;
    }
}
