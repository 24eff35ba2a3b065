/*
 * Defines fixed string keys, some plain field names and some dotted paths such as parent.number,
 * so other code can share them instead of repeating the literals.
 */
package kd.epm.epbs.business.model.enumman.enumimport.bean;

public class EnumHeaderColumConstant {
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String DATATYPE = "datatype";
    public static final String LONGNUMBER = "longnumber";
    public static final String CREATOR_NAME = "creator.name";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYER_NAME = "modifier.name";
    public static final String MODIFYTIME = "modifytime";
    public static final String ENABLE = "enable";
    public static final String PARENT_NUMBER = "parent.number";
    /**
     * Unlike the other constants, this one's name and value differ: ENUMITEMID maps to the dotted
     * path enumitemid.name.
     */
    public static final String ENUMITEMID = "enumitemid.name";
}
