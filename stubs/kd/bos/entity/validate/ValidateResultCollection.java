// Stand-in for the platform's validation results of an operation, by validator, with the keys
// that failed.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, ValidateResult> validateErrors = new LinkedHashMap<>();
    private Set<Object> errorPkIds = new LinkedHashSet<>();

    public void addValidateError(String key, ValidateResult result) {
        validateErrors.put(key, result);
    }

    public Map<String, ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public Set<Object> getErrorPkIds() {
        return errorPkIds;
    }

    public void setErrorPkIds(Set<Object> errorPkIds) {
        this.errorPkIds = errorPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult r : validateErrors.values()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }
}
