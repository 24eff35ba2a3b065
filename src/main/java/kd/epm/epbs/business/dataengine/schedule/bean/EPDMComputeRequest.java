/*
 * Serializable carrier for one compute request: the job JSON, a job type string, a task id and the
 * source application are set together by the constructor, while the task name is set only through
 * its setter.
 */
package kd.epm.epbs.business.dataengine.schedule.bean;

import java.io.Serializable;

public class EPDMComputeRequest implements Serializable{


    private String json;
    private String jobType;
    private Long taskId;
    private String sourceApp;
    /**
     * Typed as Object and null until setTaskName is called, since the constructor does not take
     * it.
     */
    private Object taskName;

    public EPDMComputeRequest(String json, String jobType, Long taskId, String sourceApp) {
        this.json = json;
        this.jobType = jobType;
        this.taskId = taskId;
        this.sourceApp = sourceApp;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    public Object getTaskName() {
        return taskName;
    }

    public void setTaskName(Object taskName) {
        this.taskName = taskName;
    }
}
