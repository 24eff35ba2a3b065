package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

import kd.bos.algo.DataType;

/**
 * One environment value handed to a job: operators look it up by key (see IFunction.envToMap).
 */
public class FuncEnv implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * System keys start with this prefix; it is also the name of the environment column that
     * operators append to their row meta.
     */
    public static final String SYS_ENV_KEY = "SYS_ENV_KEY";

    /**
     * Key part of a cached output's id.
     */
    public static final String CACHE = "CACHE";

    /**
     * Key part of a dataset output's id.
     */
    public static final String DATASET = "DATASET";

    /**
     * Key under which a ROW input finds its rows.
     */
    public static final String ROW_INPUT_KEY = "SYS_ENV_KEY_ROW_INPUT";

    private String key;

    private Object value;

    private DataType type;

    public FuncEnv(String key, Object value, DataType type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public DataType getType() {
        return type;
    }
}
