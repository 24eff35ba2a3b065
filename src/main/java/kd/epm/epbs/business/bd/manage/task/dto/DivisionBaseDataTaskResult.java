package kd.epm.epbs.business.bd.manage.task.dto;

/**
 * What a base-data division task hands back, as JSON under the custom data key "result": whether
 * it succeeded, the message to show, the service's result and the input it ran with.
 */
public class DivisionBaseDataTaskResult {
    private boolean success;
    private String message;
    private DivisionBaseDataResult result;
    private DivisionBaseDataTaskInput input;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DivisionBaseDataResult getResult() {
        return result;
    }

    public void setResult(DivisionBaseDataResult result) {
        this.result = result;
    }

    public DivisionBaseDataTaskInput getInput() {
        return input;
    }

    public void setInput(DivisionBaseDataTaskInput input) {
        this.input = input;
    }
}
