package kd.epm.epbs.common.enums;

/**
 * The first-level tabs of the data role page, by the key of the tab group each one keeps its
 * permission tabs under.
 */
public enum DataRoleTabEnum {

    DIMENSION("tab_dimension"),

    BUSINESS("tab_business"),

    MANAGE("tab_mange"),

    REF_MODEL("tab_refmodel");

    private final String tabKey;

    DataRoleTabEnum(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
