/*
 * Parsed form of every remote reply. invokeBizService checks resultStatus and msg,
 * enableBizModelToFah reads vlaAccountId, and doVlaInitialSync reads resultData as a map.
 */
package kd.epm.epbs.business.model.bizmodel.fah.vo;

import kd.epm.epbs.business.model.bizmodel.fah.enums.FahServiceResultStatusEnum;

public class FahVLAServiceResult<T> {

    /**
     * 服务所传递的方案id
     */
    public Long schemeId;

    /**
     * VLA账户Id
     */
    public Long vlaAccountId;

    /**
     * VLA账户编码
     */
    public String vlaAccountKey;

    public String invokeServiceName;

    /**
     * Set to construction time. This includes construction during parsing, unless the reply
     * supplies its own value.
     */
    public long executeStartTime = System.currentTimeMillis();

    /**
     * -1 until a value is supplied.
     */
    public long executeEndTime = -1;

    /**
     * Left null when the reply has no status, and null passes the Failed check.
     */
    public FahServiceResultStatusEnum resultStatus;

    /**
     * 调用结果的成功或失败提示信息
     */
    public String msg;

    /**
     * 调用结果
     */
    public T resultData;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
