/*
 * Resolves a parameter reference kind by its name, ignoring case.
 */
package kd.epm.epbs.business.dataengine.enums.computing;

import java.io.Serializable;

public enum FuncParamRefEnum implements Serializable {
    ROWX, ENV, CONST, CACHE, EXPRESS;

    public static FuncParamRefEnum getBy(String name) {
        for (FuncParamRefEnum info : FuncParamRefEnum.values()) {
            if (info.name().equalsIgnoreCase(name)) {
                return info;
            }
        }
        // Any unmatched name, null included, falls back to CONST instead of failing.
        return CONST;
    }

}
