package kd.epm.epbs.common.enums;

/**
 * What a business result data set holds its rows in: a list of rows, a map of row segments, a
 * database stream, a platform data set, or an OLAP stream.
 */
public enum DataSetTypeEnum {

    LIST,

    MAP,

    DB_STREAM,

    DATASET,

    OLAP_STREAM
}
