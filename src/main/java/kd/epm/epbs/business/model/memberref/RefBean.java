package kd.epm.epbs.business.model.memberref;

/**
 * One reference found by a check: the referenced id (member, dimension, model ...) and either the
 * referrer's number and name or a ready message.
 */
public class RefBean {

    private final Long memberId;

    private String bizNumber;

    private String bizName;

    private String bizMsg;

    public RefBean(Long memberId, String bizMsg) {
        this.memberId = memberId;
        this.bizMsg = bizMsg;
    }

    public RefBean(Long memberId, String bizNumber, String bizName) {
        this.memberId = memberId;
        this.bizNumber = bizNumber;
        this.bizName = bizName;
    }

    public Long getMemberId() {
        return memberId;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public String getBizName() {
        return bizName;
    }

    public String getBizMsg() {
        return bizMsg;
    }

    public void setBizMsg(String bizMsg) {
        this.bizMsg = bizMsg;
    }
}
