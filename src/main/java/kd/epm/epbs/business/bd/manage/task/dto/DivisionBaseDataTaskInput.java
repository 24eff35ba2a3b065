package kd.epm.epbs.business.bd.manage.task.dto;

/**
 * What a base-data division task receives, as JSON under the parameter "input".
 */
public class DivisionBaseDataTaskInput {
    private DivisionBaseDataInput input;

    public DivisionBaseDataInput getInput() {
        return input;
    }

    public void setInput(DivisionBaseDataInput input) {
        this.input = input;
    }
}
