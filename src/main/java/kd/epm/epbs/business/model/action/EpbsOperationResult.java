package kd.epm.epbs.business.model.action;

import kd.bos.entity.operate.result.OperationResult;
import kd.epm.epbs.common.util.OperationResultUtil;

public class EpbsOperationResult extends OperationResult {
    /**
     * doAction sets this when it caught an exception, to tell that apart from validation failures.
     */
    private boolean isException = false;

    public boolean isException() {
        return isException;
    }

    public void setException(boolean isException) {
        this.isException = isException;
    }

    public void throwOperationResult() {
        OperationResultUtil.throwOperationResult(this);
    }
}
