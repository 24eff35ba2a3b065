package kd.epm.epbs.business.dataengine.schedule.bean;

import kd.epm.epbs.business.mservice.EPDMDataResponse;

/**
 * Answer of the compute service: the code and message of EPDMDataResponse (200 is success), plus
 * the task and the job it created or ran.
 */
public class EPDMComputeResponse extends EPDMDataResponse<Object> {

    private static final long serialVersionUID = 1L;

    private Long taskId;

    private String jobNumber;

    public EPDMComputeResponse(int code, String message) {
        super(code, message);
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.jobNumber = jobNumber;
    }
}
