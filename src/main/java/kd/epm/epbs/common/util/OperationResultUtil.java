package kd.epm.epbs.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * Turns a failed operation result into the exception its caller throws.
 */
public class OperationResultUtil {

    public static void throwOperationResult(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
