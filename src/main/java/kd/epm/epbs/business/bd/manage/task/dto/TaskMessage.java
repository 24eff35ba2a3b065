package kd.epm.epbs.business.bd.manage.task.dto;

/**
 * One progress step a division service reports to its task: the share of progress the step adds
 * and the message to show.
 */
public class TaskMessage {
    private Double process;
    private String message;

    public TaskMessage(Double process, String message) {
        this.process = process;
        this.message = message;
    }

    public Double getProcess() {
        return process;
    }

    public String getMessage() {
        return message;
    }
}
