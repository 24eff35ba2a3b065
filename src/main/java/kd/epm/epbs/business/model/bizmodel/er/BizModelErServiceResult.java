/*
 * Holds the outcome of the duplicate-row check: whether duplicates were found and the message
 * built for them. The builder is stored by reference, so appending to it later changes the held
 * message.
 */
package kd.epm.epbs.business.model.bizmodel.er;

public class BizModelErServiceResult {

    //是否有重复：
    private boolean hasDuplicates = false;

    //重复列表
    private StringBuilder errorMessage;


    public BizModelErServiceResult(boolean hasDuplicates, StringBuilder errorMessage) {
        this.hasDuplicates = hasDuplicates;
        this.errorMessage = errorMessage;
    }

    public boolean isHasDuplicates() {
        return hasDuplicates;
    }

    public void setHasDuplicates(boolean hasDuplicates) {
        this.hasDuplicates = hasDuplicates;
    }

    public StringBuilder getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(StringBuilder errorMessage) {
        this.errorMessage = errorMessage;
    }
}
