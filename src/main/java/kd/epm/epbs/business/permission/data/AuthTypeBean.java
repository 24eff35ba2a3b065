/*
 * Serializable value object carrying one permission type code with a key and a description,
 * exposed through IAuthType by getType.
 */
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;

import kd.epm.epbs.common.bean.IAuthType;

/**
 * 权限类型对象
 */
public class AuthTypeBean implements IAuthType, Serializable {

    private static final long serialVersionUID = -2011992481869429196L;
    /**
     * 权限类型
     */
    private byte type;
    /**
     * 权限的说明
     */
    private String desc;

    private String key;

    /**
     * Arguments come in the order type, key, desc, which differs from the field order; key has no
     * setter.
     */
    public AuthTypeBean(byte type,String key,String desc){
        this.type = type;
        this.desc = desc;
        this.key = key;
    }
    @Override
    public byte getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public String getKey() {
        return key;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
