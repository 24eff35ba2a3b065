/*
 * A business model field kept as raw stored codes, which the getters turn into enums and then into
 * OLAP and algo data types. Dimension, domain, default-view and model-id lookups all go through
 * the shared EpbsModelCache. Member access is layered: getMembers reads EpbsMemberCache view by
 * view and memoises the list in ThreadCache; getMemberMap groups that list by number; getMember
 * and getDefaultMember read the map. Views should therefore be added before the first getMembers
 * call, because a memoised list does not pick up later additions.
 */
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.cache.ThreadCache;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * A field of a business model (one row of epbs_relationmodelentity): a dimension of the model
 * (its members limited to the field's views), a measure, or a plain column.
 */
public class BizModelFieldBean extends BaseBean implements IBizModelDim {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not part of the serialised form; every dimension, domain, default-view
     * and model-id lookup goes through it.
     */
    private final transient EpbsModelCache modelCache;

    private final long bizModelId;

    /**
     * 0 means the field has no dimension; getDimensionBean, getViewIds and getMembers each test
     * for 0 before using it.
     */
    private long dimensionId;

    private String type;

    private String createType;

    private String mdDimType;

    /**
     * Raw stored code: getDataTye returns it as stored, and getDataType translates it through
     * BizModelErDataTypeEnum.
     */
    private String dataType;

    private String storageType;

    private String dbFieldName;

    private int fieldSize;

    private long enumId;

    private boolean metric;

    private boolean enable;

    private boolean mustInput;

    private boolean connect;

    /**
     * 0 means the field belongs to the business model itself; any other value is the domain it was
     * taken from.
     */
    private long domainId;

    private int dseq;

    private boolean fromSourceTable;

    /**
     * Views chosen explicitly for the field; when this list is empty, getViewIds falls back to the
     * dimension's default view.
     */
    private final List<Long> viewIds = new ArrayList<>(2);

    public BizModelFieldBean(EpbsModelCache modelCache, long bizModelId, long id, String number) {
        super(id, number);
        this.modelCache = modelCache;
        this.bizModelId = bizModelId;
    }

    @Override
    public long getModeId() {
        // Comes from the cache's model, not from bizModelId; getMembers uses it to pick the member
        // cache.
        return modelCache.getModel().getId();
    }

    public long getBizModelId() {
        return bizModelId;
    }

    @Override
    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    @Override
    public DimensionBean getDimensionBean() {
        // An id of 0 returns null without a cache lookup; a non-zero id can still give null if the
        // cache holds no such dimension.
        return dimensionId == 0L ? null : modelCache.getDimensionById(dimensionId);
    }

    @Override
    public DimTypeEnum getDimType() {
        DimensionBean dimension = getDimensionBean();
        // Null when the field has no dimension or when its dimension has no dimension type.
        return dimension == null || dimension.getDimType() == null ? null : dimension.getDimType().getDimTypeEnum();
    }

    /**
     * How the field is linked, a value of RelationTypeEnum.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RelationTypeEnum getRelationType() {
        return RelationTypeEnum.getByType(type);
    }

    /**
     * How the field came into the business model, a value of BizModelCreateTypeEnum.
     */
    public String getCreateType() {
        return createType;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

    public void setMdDimType(String mdDimType) {
        this.mdDimType = mdDimType;
    }

    @Override
    public MDDimTypeEnum getMdDimType() {
        // Matches by comparing String.valueOf of each constant's type with the stored string, so a
        // stored "1" would match a constant whose getType() is 1; a null or unmatched code gives
        // null.
        for (MDDimTypeEnum e : MDDimTypeEnum.values()) {
            if (String.valueOf(e.getType()).equals(mdDimType)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The stored code of the field's data type.
     */
    public String getDataTye() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public BizModelErDataTypeEnum getDataType() {
        return BizModelErDataTypeEnum.getBizModelErTypeEnum(dataType);
    }

    @Override
    public DbFieldDateTypeEnum getDbFieldDateTypeEnum() {
        BizModelErDataTypeEnum dataTypeEnum = getDataType();
        return dataTypeEnum == null ? null : dataTypeEnum.getRealDbFieldDateTypeEnum();
    }

    @Override
    public boolean isDecimal() {
        BizModelErDataTypeEnum dataTypeEnum = getDataType();
        return dataTypeEnum != null && dataTypeEnum.isDecimal();
    }

    /**
     * How a measure's value is kept, a value of BizModelStorageTypeEnum.
     */
    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    @Override
    public BizModelStorageTypeEnum getBizModelStorageType() {
        // Same string matching as getMdDimType, applied to getValue(); a null or unmatched code
        // gives null.
        for (BizModelStorageTypeEnum e : BizModelStorageTypeEnum.values()) {
            if (String.valueOf(e.getValue()).equals(storageType)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String getDbFieldName() {
        return dbFieldName;
    }

    public void setDbFieldName(String dbFieldName) {
        this.dbFieldName = dbFieldName;
    }

    @Override
    public int getFieldSize() {
        return fieldSize;
    }

    public void setFieldSize(int fieldSize) {
        this.fieldSize = fieldSize;
    }

    @Override
    public OlapDataTypes getOlapDataType() {
        // Checks run in order: an unknown code maps to String, any decimal type to Decimal, both
        // INTEGER and LONG to Integer, DATETIME to DateTime, and everything else to String.
        BizModelErDataTypeEnum dataTypeEnum = getDataType();
        if (dataTypeEnum == null) {
            return OlapDataTypes.String;
        }
        if (dataTypeEnum.isDecimal()) {
            return OlapDataTypes.Decimal;
        }
        if (dataTypeEnum == BizModelErDataTypeEnum.INTEGER || dataTypeEnum == BizModelErDataTypeEnum.LONG) {
            return OlapDataTypes.Integer;
        }
        if (dataTypeEnum == BizModelErDataTypeEnum.DATETIME) {
            return OlapDataTypes.DateTime;
        }
        return OlapDataTypes.String;
    }

    @Override
    public Field getField() {
        // Unlike getOlapDataType, LONG gets its own LongType here; an unknown code stays
        // StringType, and the field is named by the field number.
        BizModelErDataTypeEnum dataTypeEnum = getDataType();
        DataType fieldType = DataType.StringType;
        if (dataTypeEnum != null && dataTypeEnum.isDecimal()) {
            fieldType = DataType.BigDecimalType;
        } else if (dataTypeEnum == BizModelErDataTypeEnum.INTEGER) {
            fieldType = DataType.IntegerType;
        } else if (dataTypeEnum == BizModelErDataTypeEnum.LONG) {
            fieldType = DataType.LongType;
        } else if (dataTypeEnum == BizModelErDataTypeEnum.DATETIME) {
            fieldType = DataType.DateType;
        }
        return new Field(getNumber(), fieldType);
    }

    @Override
    public Long getEnumId() {
        return enumId;
    }

    public void setEnumId(long enumId) {
        this.enumId = enumId;
    }

    @Override
    public Boolean isMetric() {
        // Boxed from the primitive flag, so it is never null.
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    @Override
    public boolean isDynamicCalcMetric() {
        // Needs both the measure flag and the DYNAMIC_CALC storage type, so a non-measure field
        // with that storage type still gives false.
        return metric && getBizModelStorageType() == BizModelStorageTypeEnum.DYNAMIC_CALC;
    }

    @Override
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * Whether the field's values are checked against the members of its dimension.
     */
    public boolean getIsconnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    /**
     * A field the business model took from its business domain.
     */
    @Override
    public boolean isFromDomain() {
        return domainId != 0L;
    }

    @Override
    public boolean isConsolidationEntityDim() {
        // The domain is looked up only for fields taken from a domain; the result is true only if
        // the domain exists, is a consolidation domain and marks this field's dimension.
        BizModelDomainBean domain = isFromDomain() ? modelCache.getBizModelDomainById(domainId) : null;
        return domain != null && domain.isConsolidation() && domain.isConsolidationDim(getDimensionId());
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    /**
     * A field filled from the source table of the accounting events.
     */
    public boolean isFromSourceTable() {
        return fromSourceTable;
    }

    public void setFromSourceTable(boolean fromSourceTable) {
        this.fromSourceTable = fromSourceTable;
    }

    /**
     * The views the field's members come from: those chosen for the field, or else the
     * dimension's default view.
     */
    @Override
    public List<Long> getViewIds() {
        // The fallback applies only when no view was chosen and the field has a dimension; it
        // returns a new one-element or empty list, while otherwise the field's own list is
        // returned.
        if (viewIds.isEmpty() && dimensionId != 0L) {
            ViewBean view = modelCache.getDefaultView(dimensionId);
            return view == null ? Collections.emptyList() : Collections.singletonList(view.getId());
        }
        return viewIds;
    }

    public void addViewId(long viewId) {
        viewIds.add(viewId);
    }

    /**
     * The members of the field's views, kept for the request.
     */
    @Override
    public List<MemberBean> getMembers() {
        // A field without a dimension has no members, so neither cache is touched.
        if (dimensionId == 0L) {
            return Collections.emptyList();
        }
        // The key combines the business model id and field number. Each view's members are
        // appended in getViewIds order, so a member in two views appears twice.
        return ThreadCache.get("members_getDimMember&" + bizModelId + "&" + getNumber(), () -> {
            EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(getModeId(), dimensionId);
            List<MemberBean> members = new ArrayList<>(64);
            for (Long viewId : getViewIds()) {
                members.addAll(memberCache.getMembers(viewId));
            }
            return members;
        });
    }

    @Override
    public Map<String, List<MemberBean>> getMemberMap() {
        // Groups the memoised getMembers list by member number, keeping first-seen order; the
        // grouped map is memoised under its own key.
        return ThreadCache.get("getMemberMap&" + bizModelId + getNumber(), () -> {
            Map<String, List<MemberBean>> memberMap = new LinkedHashMap<>(64);
            for (MemberBean member : getMembers()) {
                // A number shared by several views collects one entry per view, in view order.
                memberMap.computeIfAbsent(member.getNumber(), k -> new ArrayList<>(1)).add(member);
            }
            return memberMap;
        });
    }

    @Override
    public MemberBean getMember(String number) {
        List<MemberBean> members = getMemberMap().get(number);
        // The first entry in view order wins: a member "A" in views 1 and 2 resolves to its view-1
        // entry when view 1 comes first in getViewIds.
        return members == null || members.isEmpty() ? null : members.get(0);
    }

    @Override
    public MemberBean getDefaultMember() {
        DimensionBean dimension = getDimensionBean();
        // The dimension's none-member number is looked up among this field's members, so the
        // result is null if the field has no dimension or that member is outside the field's
        // views.
        return dimension == null ? null : getMember(dimension.getDefaultMemberNumber());
    }
}
