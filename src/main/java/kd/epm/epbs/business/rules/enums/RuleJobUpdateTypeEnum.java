/*
 * Gives rule-job write modes numeric codes through `getType`, with 1 for `UPDATE` and 2 for
 * `INSERT`.
 */
package kd.epm.epbs.business.rules.enums;

public enum RuleJobUpdateTypeEnum {
    /**
     * 更新
     */
    UPDATE(1),
    /**
     * 插入
     */
    INSERT(2);

    private final int type;


    RuleJobUpdateTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }


}
