package kd.epm.epbs.business.mservice;

/**
 * The operations of EpbsBizCommonMsService.bizCommonMethod, by their operation key.
 */
public enum AppBizServiceEnum {

    QueryModelPerm,

    queryModelInfo;

    /**
     * The operation of the key, or null for an unknown key.
     */
    public static AppBizServiceEnum getByName(String opKey) {
        for (AppBizServiceEnum value : values()) {
            if (value.name().equals(opKey)) {
                return value;
            }
        }
        return null;
    }
}
