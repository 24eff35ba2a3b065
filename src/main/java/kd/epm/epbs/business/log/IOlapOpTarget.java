package kd.epm.epbs.business.log;

/**
 * 多维操作对象
 */
public interface IOlapOpTarget {

    /**
     * The target's code, e.g. the id of the form the operation ran on.
     */
    String getCode();

}
