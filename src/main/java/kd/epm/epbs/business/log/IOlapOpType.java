package kd.epm.epbs.business.log;

/**
 * 多维操作类型
 */
public interface IOlapOpType {

    /**
     * The code stored as operateType on the audit summary docs and matched by the operate-type
     * filter of the log search.
     */
    String getCode();

}
