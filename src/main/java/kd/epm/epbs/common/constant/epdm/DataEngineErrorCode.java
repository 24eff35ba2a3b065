package kd.epm.epbs.common.constant.epdm;

/**
 * Error codes of the data engine and the data services, by area: operators (FUNC), inputs
 * (INPUT), data sets (DS), queries (DBQ), stored-data access (ODS, RDS), saves (SAVE, CUD,
 * UPSERT) and deletes (DEL). The code is the constant's name.
 */
public enum DataEngineErrorCode {

    FUNC_1000,

    FUNC_1001,

    FUNC_1002,

    FUNC_1003,

    FUNC_1004,

    INPUT_1000,

    INPUT_1001,

    INPUT_1002,

    DS_1004,

    DBQ_1002,

    ODS_1000,

    RDS_1000,

    SAVE_1000,

    CUD_1001,

    UPSERT_1000,

    UPSERT_1001,

    UPSERT_1002,

    UPSERT_1003,

    DEL_1000,

    DEL_1001;

    /**
     * The numeric code the engine reports, e.g. "1002" for DBQ_1002.
     */
    public String getCode() {
        return name().substring(name().indexOf('_') + 1);
    }
}
