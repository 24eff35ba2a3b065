package kd.epm.epbs.common.tree;

/**
 * What a tree node shows of its object.
 */
public enum ShowTypeEnum {

    NUMBER,

    NAME,

    NUMBER_NAME
}
