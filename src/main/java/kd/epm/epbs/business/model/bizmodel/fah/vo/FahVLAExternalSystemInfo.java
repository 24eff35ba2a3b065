/*
 * Payload for registering an external system. FahService.registerVlaExternalSystem fills it in and
 * sends it as JSON. The constructor sets defaults, so callers set only the database type, keys,
 * description and scheme id.
 */
package kd.epm.epbs.business.model.bizmodel.fah.vo;

import kd.bos.db.DBType;
import kd.epm.epbs.business.model.bizmodel.fah.enums.VLABasePropValueStoreModeEnum;
import kd.epm.epbs.business.model.bizmodel.fah.enums.VLATableOperateTypeEnum;

public class FahVLAExternalSystemInfo {

    /**
     * 外部系统的数据库类型
     */
    public DBType databaseType;

    /**
     * 外部系统的标识(编码)
     */
    public String systemKey;

    /**
     * 外部系统数据库连接的路由编码(用于动态获取外部系统数据库连接)
     */
    public String dbRouterKey;

    /**
     * 外部系统描述(用于描述外部系统在实际业务中的用途)
     */
    public String description;

    /**
     * 外部系统对应FAH会计数据库中，VLA虚拟账户数据的存储模式. 0:原始值；1:存储码值；2：存储显示值；3：编码#名称（码值和显示值用#号分割存储
     */
    public VLABasePropValueStoreModeEnum basePropValueStoreMode;

    /**
     * VLA账户对应FAH账户数据库，VLA账户数据表会支持的对外操作类型列表(由VLATableOperateTypeEnum枚举中的值进行或操作后的值)
     */
    public int supportTableOperate;

    /**
     * 方案ID
     */
    public Long _schemaId;

    /**
     * Default mask is 1|2|4|8 = 15, which allows the data operations and truncate but not alter,
     * create or drop table.
     */
    public FahVLAExternalSystemInfo() {
        //默认使用码值
        this.basePropValueStoreMode = VLABasePropValueStoreModeEnum.NUMBER_CODE;
        //默认支持：insert/update/delete/truncate四种操作
        this.supportTableOperate = VLATableOperateTypeEnum.buildSupportTableOperate(
                VLATableOperateTypeEnum.Insert_Data,
                VLATableOperateTypeEnum.Update_Data,
                VLATableOperateTypeEnum.Delete_Data,
                VLATableOperateTypeEnum.Truncate_Table);
    }

    public void setDatabaseType(DBType databaseType) {
        this.databaseType = databaseType;
    }

    public void setSystemKey(String systemKey) {
        this.systemKey = systemKey;
    }

    public void setDbRouterKey(String dbRouterKey) {
        this.dbRouterKey = dbRouterKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * FahService passes its schemeId constant here.
     */
    public void set_schemaId(Long _schemaId) {
        this._schemaId = _schemaId;
    }
}
