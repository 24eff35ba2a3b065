/*
 * Holds one business model of a cached model: plain settings filled through setters, plus its
 * fields, which addField indexes twice, by id and by number. Answers such as the kind, the storage
 * type, the source and whether it is enabled are worked out on each call from the stored codes.
 * The field lookups read the number index, while the sequence and source-table answers read the id
 * index. The model cache given at construction serves the domain bean and the OLAP connection. The
 * cache is transient, so a bean made with the no-argument constructor or read back from serialized
 * form has none.
 */
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.BizModelSourceEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.metric.RelationMetricDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.OlapManagerHelper;

/**
 * A business model of a model (epbs_bizmodel) with its fields: where its data is kept (an OLAP
 * cube or a data model table), its kind and its business domain.
 */
public class BizModelBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    /**
     * The storage type value of a model kept in the extended multi-dimensional store.
     */
    private static final String STORAGE_MDDX = "2";

    /**
     * The only enable code that counts as enabled; any other value, null included, makes isEnable
     * false.
     */
    private static final String ENABLE = "1";

    private transient EpbsModelCache modelCache;

    private String type;

    private String enable;

    /**
     * Primitive, so 0 while never set; getBizModelDomainId boxes it and never gives null.
     */
    private long domainId;

    private String cube;

    private Long dataModelId;

    private Long dmCatalogId;

    /**
     * Comma-separated dimension ids, read through getDimPriorityList.
     */
    private String priority;

    private String uniquecheck;

    private String modelSource;

    /**
     * Counts only for a multi model; see isExtMultiModel.
     */
    private boolean extMulti;

    private String storageDbType;

    private boolean stepConsolidate;

    private String dynFormId;

    /**
     * Both maps are filled only by addField and keep insertion order, so every field list follows
     * the order fields were added.
     */
    private final Map<Long, BizModelFieldBean> fieldMap = new LinkedHashMap<>(16);

    private final Map<String, IBizModelDim> fieldNumberMap = new LinkedHashMap<>(16);

    public BizModelBean() {
    }

    public BizModelBean(EpbsModelCache modelCache, long id, String number) {
        super(id, number);
        this.modelCache = modelCache;
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    /**
     * A field whose id or number is already present replaces the earlier entry in that index only;
     * with two fields numbered alike, both stay in fieldMap but only the later one stays in
     * fieldNumberMap.
     */
    public void addField(BizModelFieldBean field) {
        fieldMap.put(field.getId(), field);
        fieldNumberMap.put(field.getNumber(), field);
    }

    public void setType(String type) {
        this.type = type;
    }

    public BizModelTypeEnum getBizModelTypeEnum() {
        return BizModelTypeEnum.getBizModelType(type);
    }

    /**
     * The enum constant's name, not the shown text; getBizModelTypeMultiLangEnumBridge gives that.
     */
    public String getBizModelTypeName() {
        return getBizModelTypeEnum().name();
    }

    /**
     * The name of the business model's kind, shown in the title of its generated form.
     */
    public MultiLangEnumBridge getBizModelTypeMultiLangEnumBridge() {
        // Any kind other than MULTI and RELATION gets the business domain title.
        switch (getBizModelTypeEnum()) {
            case MULTI:
                return new MultiLangEnumBridge("多维模型", "BizModelBean_1", "epm-epbs-common");
            case RELATION:
                return new MultiLangEnumBridge("关系模型", "BizModelBean_2", "epm-epbs-common");
            default:
                return new MultiLangEnumBridge("业务域模型", "BizModelBean_0", "epm-epbs-common");
        }
    }

    public boolean isMultiModel() {
        return BizModelTypeEnum.isMuitlModel(type);
    }

    /**
     * True only when the model is a multi model and extMulti is set; a relation model is never
     * extended, whatever extMulti holds.
     */
    public boolean isExtMultiModel() {
        return isMultiModel() && extMulti;
    }

    public boolean isMultiAndNotExtModel() {
        return isMultiModel() && !extMulti;
    }

    public boolean isRelationModel() {
        return getBizModelTypeEnum() == BizModelTypeEnum.RELATION;
    }

    public void setExtMulti(boolean extMulti) {
        this.extMulti = extMulti;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        // The constant goes first, so a null enable gives false instead of failing.
        return ENABLE.equals(enable);
    }

    public Long getBizModelDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    /**
     * Asks the model cache on each call, so it needs the cache set at construction.
     */
    public BizModelDomainBean getDomainBean() {
        return modelCache.getBizModelDomainById(domainId);
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public OlapConnection getOlapConnection() {
        // The model id comes from the model cache, so this also needs the cache.
        return OlapManagerHelper.getOlapConnection(cube, modelCache.getModel().getId());
    }

    public Long getDataModelId() {
        return dataModelId;
    }

    public void setDataModelId(Long dataModelId) {
        this.dataModelId = dataModelId;
    }

    public Long getDmCatalogId() {
        return dmCatalogId;
    }

    public void setDmCatalogId(Long dmCatalogId) {
        this.dmCatalogId = dmCatalogId;
    }

    public void setStorageDbType(String storageDbType) {
        this.storageDbType = storageDbType;
    }

    public DataSourceTypeEnum getDataSourceTypeEnum() {
        // Only the stored code held in STORAGE_MDDX selects MDDX; any other value, null included,
        // falls back to MDD.
        return STORAGE_MDDX.equals(storageDbType) ? DataSourceTypeEnum.MDDX : DataSourceTypeEnum.MDD;
    }

    public boolean isMddx() {
        return getDataSourceTypeEnum() == DataSourceTypeEnum.MDDX;
    }

    public void setModelSource(String modelSource) {
        this.modelSource = modelSource;
    }

    public BizModelSourceEnum getModelSource() {
        // Compares the stored text with each constant's value turned to text, so an exact match is
        // needed; no match, or a null source, gives null.
        for (BizModelSourceEnum e : BizModelSourceEnum.values()) {
            if (String.valueOf(e.getValue()).equals(modelSource)) {
                return e;
            }
        }
        return null;
    }

    public boolean isStepConsolidate() {
        return stepConsolidate;
    }

    public void setStepConsolidate(boolean stepConsolidate) {
        this.stepConsolidate = stepConsolidate;
    }

    public String getDynFormId() {
        return dynFormId;
    }

    public void setDynFormId(String dynFormId) {
        this.dynFormId = dynFormId;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * The dimension ids in the order the cube ranks them, as stored (comma separated).
     */
    public List<String> getDimPriorityList() {
        return split(priority);
    }

    public String getUniquecheck() {
        // Never null: an unset value reads as empty text, while getUniquecheckList reads the raw
        // value.
        return uniquecheck == null ? "" : uniquecheck;
    }

    public void setUniquecheck(String uniquecheck) {
        this.uniquecheck = uniquecheck;
    }

    /**
     * The ids of the fields whose values together identify a row.
     */
    public List<String> getUniquecheckList() {
        return split(uniquecheck);
    }

    /**
     * Splits on commas, trims each part and drops the empty ones: " 3, ,5," gives [3, 5], and null
     * or blank gives an empty list. Each call returns a new list, so callers may change it.
     */
    private static List<String> split(String value) {
        if (value == null || value.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The bean's own map, not a copy: changes made through it change the bean.
     */
    public Map<Long, BizModelFieldBean> getBizModelFieldMap() {
        return fieldMap;
    }

    public Map<String, IBizModelDim> getBizModelDimMap() {
        return fieldNumberMap;
    }

    public Collection<IBizModelDim> getBizModelDimCollection() {
        return fieldNumberMap.values();
    }

    /**
     * The fields that take their members from the dimension.
     */
    public List<IBizModelDim> getBizModelDimCollection(long dimensionId) {
        return fieldNumberMap.values().stream().filter(f -> f.getDimensionId() == dimensionId)
                .collect(Collectors.toList());
    }

    public IBizModelDim getBizModelDim(String number) {
        return number == null ? null : fieldNumberMap.get(number);
    }

    /**
     * The first field that takes its members from the dimension, or null when none does.
     */
    public IBizModelDim getBizModelDim(long dimensionId) {
        // Fields are taken in the order they were added, so with two fields on one dimension the
        // one added first wins.
        List<IBizModelDim> fields = getBizModelDimCollection(dimensionId);
        return fields.isEmpty() ? null : fields.get(0);
    }

    public IBizModelDim getBizModelDim(Long dimensionId) {
        // A null id gives null instead of failing when it is unboxed.
        return dimensionId == null ? null : getBizModelDim(dimensionId.longValue());
    }

    /**
     * The ids of the dimensions the fields take their members from.
     */
    public Set<Long> getDimensions() {
        Set<Long> dimensions = new LinkedHashSet<>(16);
        for (IBizModelDim field : fieldNumberMap.values()) {
            // Fields whose dimension id is 0 are skipped; the set keeps each dimension once, in
            // the order first seen.
            if (field.getDimensionId() != 0L) {
                dimensions.add(field.getDimensionId());
            }
        }
        return dimensions;
    }

    public List<IBizModelDim> getMetricFields() {
        return fieldNumberMap.values().stream().filter(IBizModelDim::isMetric).collect(Collectors.toList());
    }

    /**
     * The measures of a relation model gathered as the members of one "metric" dimension, as the
     * cube keeps them; null for a model without measures.
     */
    public RelationMetricDim getRelationMetricDim() {
        List<IBizModelDim> metrics = getMetricFields();
        // Builds a new RelationMetricDim on each call, from the measure fields in the order they
        // were added.
        return metrics.isEmpty() ? null : new RelationMetricDim(this, metrics);
    }

    public int getMaxDimSeq() {
        // Starts at 0, so with no fields, or only sequences of 0 or below, the result is 0;
        // sequences 2, 5 and 3 give 5.
        int max = 0;
        for (BizModelFieldBean field : fieldMap.values()) {
            max = Math.max(max, field.getDseq());
        }
        return max;
    }

    /**
     * The numbers of the fields filled from the source table of the accounting events.
     */
    public List<String> getIsFromSourceTableFields() {
        // Reads the id index, so a field dropped from the number index by a later field with the
        // same number still counts here.
        return fieldMap.values().stream().filter(BizModelFieldBean::isFromSourceTable)
                .map(BaseBean::getNumber).collect(Collectors.toList());
    }

    public Field getFMoneyField() {
        // A new field on each call, named as FacTabFieldDefEnum gives for money and typed
        // BigDecimal.
        return new Field(FacTabFieldDefEnum.FIELD_MONEY.getField(), DataType.BigDecimalType);
    }
}
