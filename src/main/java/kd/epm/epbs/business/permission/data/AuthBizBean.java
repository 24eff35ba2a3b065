/*
 * Holds one authorization target, identified by its authbiz id, with its detail rows grouped by
 * group id. It also converts its identifying fields to and from a semicolon-separated string.
 * AuthSetSaveOp reads the id and the grouped rows to build stored records.
 */
package kd.epm.epbs.business.permission.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.util.D;

/**
 * 权限业务对象
 */
public class AuthBizBean implements Serializable {

    private static final long serialVersionUID = -1L;

    /**
     * 授权数据选择ID。如：反写数据、报告等。
     */
    private long authbiz;

    /**
     * Name is not part of the value string, so a bean rebuilt by fromValueString has a null name.
     */
    private String name;
    /**
     * 实体
     */
    private String entityNumber;

    /**
     * 授权对象的名称或者编码
     */
    private String number;

    /**
     * 授权类型:实体的类型
     */
    private String type;
    /**
     * 授权的类型 AuthTypeEnum
     */
    private byte authType;

    /**
     * The map keeps insertion order, so groups are iterated in the order they were first added,
     * and AuthSetSaveOp numbers entry rows in that order.
     */
    private Map<Long, AuthSetRowBean> authSets = new LinkedHashMap<>(16);

    public AuthBizBean(long authbiz, String number, String name,
                       String entityNumber) {
        this.authbiz = authbiz;
        this.name = name;
        this.entityNumber = entityNumber;
        this.number = number;
    }
    public AuthBizBean(long authbiz, String number, String name,
                       String entityNumber, Map<Long, AuthSetRowBean>authSets) {
        this(authbiz, number, name,entityNumber);
        // The given map replaces the default one and is kept by reference, so later addData calls
        // write into the caller's map.
        this.authSets = authSets;
    }

    public Map<Long, AuthSetRowBean> getDatas() {
        return authSets;
    }

    /**
     * The first call for a group creates its row with the given hasPerm; later calls for the same
     * group only append details and leave hasPerm unchanged.
     */
    public void addData(Long group ,AuthSetDetailBean data, boolean hasPerm) {
        authSets.computeIfAbsent(group, k -> new AuthSetRowBean(group, hasPerm)).getDetails().add(data);
    }

    public void setAuthSets(Map<Long, AuthSetRowBean> authSets) {
        this.authSets = authSets;
    }

    public long getAuthbiz() {
        return authbiz;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public byte getAuthType() {
        return authType;
    }

    public void setAuthType(byte authType) {
        this.authType = authType;
    }

    public String toValueString(){
        return authbiz+";"+number +";"+type+";"+authType+";"+entityNumber;
    }

    /**
     * authbiz;number;type;authType;entityNumber
     * @param value
     * @return
     */
    public static AuthBizBean fromValueString(String value){
        // Expects the five fields in the order toValueString writes them; authSets are not
        // encoded, so the result starts with an empty map.
        String[] s = value.split(";");
        AuthBizBean bizBean = new AuthBizBean(D.l(s[0]), s[1],null,s[4]);
        bizBean.setAuthType(Byte.parseByte(s[3]));
        bizBean.setType(s[2]);
        return bizBean;
    }

}
