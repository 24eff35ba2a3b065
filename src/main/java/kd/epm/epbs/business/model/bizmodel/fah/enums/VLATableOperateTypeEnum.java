/*
 * Each operation is a distinct power-of-two flag, so several can be ORed into one int mask and
 * tested separately.
 */
package kd.epm.epbs.business.model.bizmodel.fah.enums;

/**
 *  VLA数据库数据表操作类型定义.
 *
 *  1 = 插入数据操作
 *  2 = 更新数据操作
 *  4 = 删除表中数据记录
 *  8 = 清空表
 *  16 = 修改表定义操作
 *  32 = 创建表操作
 *  64 = 删除表
 */
public enum VLATableOperateTypeEnum {

    Insert_Data(1),
    Update_Data(2),
    Delete_Data(4),
    Truncate_Table(8),
    Alter_Table(16),
    Create_Table(32),
    Drop_Table(64);

    final int code;

    VLATableOperateTypeEnum(int code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * ORs the codes together. Null or empty input gives 0, and duplicates do not change the mask:
     * Insert_Data, Delete_Data, Insert_Data gives 1|4 = 5.
     */
    public static int buildSupportTableOperate(VLATableOperateTypeEnum... supportOperateTypes) {
        if (supportOperateTypes == null || supportOperateTypes.length == 0) {
            return 0;
        }
        int result = 0;
        for (VLATableOperateTypeEnum supportOperateType : supportOperateTypes) {
            result |= supportOperateType.code;
        }
        return result;
    }

    /**
     * ORs all seven flags: 1+2+4+8+16+32+64 = 127.
     */
    public static int getAllSupportTableOperate() {
        return buildSupportTableOperate(values());
    }

}
