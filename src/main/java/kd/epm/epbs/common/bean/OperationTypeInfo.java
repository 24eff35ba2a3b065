package kd.epm.epbs.common.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * An operation as the operation log names it: its key and its display name.
 */
public class OperationTypeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final MultiLangEnumBridge name;

    public OperationTypeInfo(String key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
