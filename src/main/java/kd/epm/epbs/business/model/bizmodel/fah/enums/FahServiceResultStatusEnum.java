/*
 * Outcome of a remote reply. invokeBizService rejects Failed and passes any other status.
 */
package kd.epm.epbs.business.model.bizmodel.fah.enums;

public enum FahServiceResultStatusEnum {
    Success("success"),
    Failed("failed");

    final String code;

    FahServiceResultStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }


}
