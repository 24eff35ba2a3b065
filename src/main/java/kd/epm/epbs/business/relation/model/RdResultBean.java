/*
 * The outcome of one save action: the action, status code and message are fixed at construction,
 * and the affected row count can grow later through inc.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;

/**
 * 一种保存动作（C新增、U修改、D删除）的结果与影响行数
 */
public class RdResultBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String action;

    private final int code;

    private final String msg;

    private int count;

    public RdResultBean(String action, int code, String msg, int count) {
        this.action = action;
        this.code = code;
        this.msg = msg;
        this.count = count;
    }

    /**
     * 累加同一动作的影响行数
     */
    public void inc(int count) {
        this.count += count;
    }
}
