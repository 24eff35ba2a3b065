/*
 * Summarizes a relation data save. isOk compares the current code with 200, so a result never
 * given another code counts as success. The per-action beans are added through the live list that
 * getBeans returns.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 关系数据保存结果：数据模型服务返回的状态码、消息，以及按动作（C新增、U修改、D删除）汇总的行数
 */
public class RdResultSave implements Serializable {

    private static final long serialVersionUID = 1L;

    // 成功状态码
    private static final int CODE_OK = 200;

    // 没有要保存的数据时也是成功
    private int code = CODE_OK;

    private String message;

    private List<RdResultBean> beans = new ArrayList<>(3);

    public boolean isOk() {
        return code == CODE_OK;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<RdResultBean> getBeans() {
        return beans;
    }
}
