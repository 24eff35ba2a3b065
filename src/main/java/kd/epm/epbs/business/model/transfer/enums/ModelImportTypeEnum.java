package kd.epm.epbs.business.model.transfer.enums;

/**
 * description: 导入的类型
 *
 */

public enum ModelImportTypeEnum {

    //新建
    NEW,
    //更新
    UPDATE,
    //覆盖
    COVER

}
