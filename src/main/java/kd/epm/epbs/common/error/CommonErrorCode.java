package kd.epm.epbs.common.error;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of the module's common failures.
 */
public enum CommonErrorCode {

    /** A failure that is reported to the user but is not thrown on by the callers. */
    NO_THROW_ERROR("epbs.common.no_throw_error", "%s"),

    FORMULA_PARSE_ERROR("epbs.common.formula_parse_error", "公式解析失败。"),

    FORMULA_EXPRESSION_ERROR("epbs.common.formula_expression_error", "公式表达式错误。"),

    RULE_EXECUTE_ERROR("epbs.common.rule_execute_error", "规则执行失败，请查看规则执行日志。");

    private final String errorCode;

    private final String message;

    CommonErrorCode(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The error code with its message, the arguments filled into the message.
     */
    public ErrorCode create(Object... args) {
        String text = ResManager.loadKDString(message, "CommonErrorCode_" + name(), "epm-epbs-common");
        return new ErrorCode(errorCode, args == null || args.length == 0 ? text : String.format(text, args));
    }
}
