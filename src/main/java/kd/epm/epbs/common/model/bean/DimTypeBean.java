package kd.epm.epbs.common.model.bean;

import kd.bos.entity.EntityMetadataCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;

/**
 * A dimension type of an application (epbs_dimtype). Its members are kept in the member tree
 * entity it names, one row per member and view; the data a member has in all its places is kept
 * in its base member entity.
 */
public class DimTypeBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private final String memberTreemodel;

    private String baseMemberModel;

    private DimTypeEnum dimTypeEnum;

    private String appNum;

    public DimTypeBean(long id, String number, String memberTreemodel) {
        super(id, number);
        this.memberTreemodel = memberTreemodel;
    }

    public DimTypeBean(long id, String number, String memberTreemodel, String baseMemberModel, String type,
            String appNum) {
        this(id, number, memberTreemodel);
        this.appNum = appNum;
        this.baseMemberModel = baseMemberModel;
        this.dimTypeEnum = toDimTypeEnum(type);
    }

    /**
     * The kind of dimension the stored type value names, or null when it names none.
     */
    public static DimTypeEnum toDimTypeEnum(String type) {
        for (DimTypeEnum dimTypeEnum : DimTypeEnum.values()) {
            if (String.valueOf(dimTypeEnum.getValue()).equals(type)) {
                return dimTypeEnum;
            }
        }
        return null;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /**
     * The application that defines the dimension type.
     */
    public String getAppNum() {
        return appNum;
    }

    public String getBaseMemberModel() {
        return baseMemberModel;
    }

    public DimTypeEnum getDimTypeEnum() {
        return dimTypeEnum;
    }

    /**
     * The database table of the member tree entity.
     */
    public String getMemberTreeTable() {
        return EntityMetadataCache.getDataEntityType(memberTreemodel).getAlias();
    }

    /**
     * The database table of the base member entity.
     */
    public String getBaseMemberTable() {
        return EntityMetadataCache.getDataEntityType(baseMemberModel).getAlias();
    }
}
