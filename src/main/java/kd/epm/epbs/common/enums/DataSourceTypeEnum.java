package kd.epm.epbs.common.enums;

/**
 * Where a multi-dimensional business model keeps its data: a cube with the single amount
 * measure (MDD), or a cube whose measures are the model's own fields (MDDX).
 */
public enum DataSourceTypeEnum {

    MDD,

    MDDX
}
