package kd.epm.epbs.common.model.bean;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

/**
 * A field (dimension, measure or plain column) of a business model.
 */
public interface IBizModelDim {

    Long getId();

    String getNumber();

    ILocaleString getName();

    String getNameString();

    /**
     * The id of the model the business model belongs to.
     */
    long getModeId();

    /**
     * The dimension the field takes its members from; 0 for a field without one.
     */
    Long getDimensionId();

    DimensionBean getDimensionBean();

    DimTypeEnum getDimType();

    BizModelErDataTypeEnum getDataType();

    DbFieldDateTypeEnum getDbFieldDateTypeEnum();

    /**
     * The column of the field in the business model's table.
     */
    String getDbFieldName();

    int getFieldSize();

    OlapDataTypes getOlapDataType();

    Field getField();

    Long getEnumId();

    MDDimTypeEnum getMdDimType();

    BizModelStorageTypeEnum getBizModelStorageType();

    Boolean isMetric();

    boolean isDynamicCalcMetric();

    boolean isDecimal();

    boolean isFromDomain();

    /**
     * Whether the field takes its members from a dimension its domain consolidates (the entity
     * and the dimensions the consolidation builds for it).
     */
    boolean isConsolidationEntityDim();

    boolean getEnable();

    boolean getMustInput();

    List<Long> getViewIds();

    List<MemberBean> getMembers();

    /**
     * The field's members by number; a member standing in several views is listed once per view.
     */
    Map<String, List<MemberBean>> getMemberMap();

    MemberBean getMember(String number);

    MemberBean getDefaultMember();
}
