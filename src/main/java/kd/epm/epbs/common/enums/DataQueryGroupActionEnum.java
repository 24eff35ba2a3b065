package kd.epm.epbs.common.enums;

/**
 * Aggregate functions a grouped data query may ask for; the name is the SQL function.
 */
public enum DataQueryGroupActionEnum {

    AVG,

    MAX,

    MIN,

    SUM,

    COUNT;

    /**
     * The function of the given name, in any case, or null when there is none.
     */
    public static DataQueryGroupActionEnum get(String action) {
        for (DataQueryGroupActionEnum e : values()) {
            if (e.name().equalsIgnoreCase(action)) {
                return e;
            }
        }
        return null;
    }
}
