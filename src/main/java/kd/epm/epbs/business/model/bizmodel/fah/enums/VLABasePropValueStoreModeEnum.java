/*
 * Maps value storage modes to codes 0 to 3. FahService registers external systems with
 * NUMBER_CODE.
 */
package kd.epm.epbs.business.model.bizmodel.fah.enums;

/**
 * FAH库中VLA账户表主表中存储的基础类型字段值模式. 0:原始值；1:存储码值；2：存储显示值；3：编码#名称（码值和显示值用#号分割存储 ）
 */
public enum VLABasePropValueStoreModeEnum {

    RAW_VALUE(0), NUMBER_CODE(1), DISPLAY_NAME(2), NUMBER_AND_DISPLAY_NAME(3);

    final int code;

    VLABasePropValueStoreModeEnum(int code) {
        this.code = code;
    }

    /**
     * Returns the int code boxed as an Integer.
     */
    public Integer getCode() {
        return code;
    }

    /**
     * Exact string match only. For example, "1" gives NUMBER_CODE, while null, "4" or " 1" give
     * null.
     */
    public static VLABasePropValueStoreModeEnum parse(String code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case "0":
                return RAW_VALUE;
            case "1":
                return NUMBER_CODE;
            case "2":
                return DISPLAY_NAME;
            case "3":
                return NUMBER_AND_DISPLAY_NAME;
            default:
                return null;
        }
    }


}
