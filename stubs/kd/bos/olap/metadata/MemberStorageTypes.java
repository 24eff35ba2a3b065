// Stand-in for the OLAP client API: how a member's value is kept; a dynamic-calc member is never stored, only computed.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    DynamicCalc("DynamicCalc");

    private final String code;

    MemberStorageTypes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
