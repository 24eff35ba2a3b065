/*
 * Presents the measures of a relation business model as one flat, string-typed dimension named
 * Metric, so code that walks a cube's dimensions can handle the measures like any other dimension.
 * The constructor wraps each measure in a member with no parent, keeping the order of the list it
 * is given. The lookups by number build their map from that list on each call. Ids, the dimension
 * bean, the dimension type and the default member have no counterpart here and are answered with 0
 * or null. The model id is read through the business model.
 */
package kd.epm.epbs.common.model.bean.metric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * The measures of a relation model seen as one dimension of its cube: each measure is a member.
 */
public class RelationMetricDim implements IBizModelDim {

    /**
     * The dimension's name in the cube; the value of a cell stays under the measure MEASURE_KEY.
     */
    private static final String METRIC = "Metric";

    private final BizModelBean bizModel;

    private final List<MemberBean> members = new ArrayList<>(8);

    public RelationMetricDim(BizModelBean bizModel, List<IBizModelDim> metrics) {
        this.bizModel = bizModel;
        for (IBizModelDim metric : metrics) {
            // With a null parent the member is a root and joins no children list; its view, view
            // group and ref ids are 0, so isShare is false.
            members.add(new RelationMetricMember(metric, null));
        }
    }

    @Override
    public Long getId() {
        return 0L;
    }

    @Override
    public String getNumber() {
        return METRIC;
    }

    @Override
    public ILocaleString getName() {
        return null;
    }

    @Override
    public String getNameString() {
        return METRIC;
    }

    @Override
    public long getModeId() {
        // Not stored here: taken from the business model's model cache on each call.
        return bizModel.getModelCache().getModel().getId();
    }

    @Override
    public Long getDimensionId() {
        return 0L;
    }

    @Override
    public DimensionBean getDimensionBean() {
        return null;
    }

    @Override
    public DimTypeEnum getDimType() {
        return null;
    }

    @Override
    public BizModelErDataTypeEnum getDataType() {
        return BizModelErDataTypeEnum.STRING;
    }

    @Override
    public DbFieldDateTypeEnum getDbFieldDateTypeEnum() {
        return DbFieldDateTypeEnum.VARCHAR;
    }

    @Override
    public String getDbFieldName() {
        return null;
    }

    @Override
    public int getFieldSize() {
        return 0;
    }

    @Override
    public OlapDataTypes getOlapDataType() {
        return OlapDataTypes.String;
    }

    @Override
    public Field getField() {
        // A new string field named Metric on each call, matching the STRING and VARCHAR answers
        // above.
        return new Field(getNumber(), DataType.StringType);
    }

    @Override
    public Long getEnumId() {
        return 0L;
    }

    @Override
    public MDDimTypeEnum getMdDimType() {
        return MDDimTypeEnum.NORMAL;
    }

    @Override
    public BizModelStorageTypeEnum getBizModelStorageType() {
        return BizModelStorageTypeEnum.STORED;
    }

    @Override
    public Boolean isMetric() {
        return false;
    }

    @Override
    public boolean isDynamicCalcMetric() {
        return false;
    }

    @Override
    public boolean isDecimal() {
        return false;
    }

    @Override
    public boolean isFromDomain() {
        return false;
    }

    @Override
    public boolean isConsolidationEntityDim() {
        return false;
    }

    @Override
    public boolean getEnable() {
        return true;
    }

    @Override
    public boolean getMustInput() {
        return true;
    }

    @Override
    public List<Long> getViewIds() {
        return new ArrayList<>(0);
    }

    @Override
    public List<MemberBean> getMembers() {
        return members;
    }

    @Override
    public Map<String, List<MemberBean>> getMemberMap() {
        // Rebuilt on every call in member order. Measures that repeat a number share one list:
        // measures A, B, A give A=[first A, second A] and B=[B].
        Map<String, List<MemberBean>> memberMap = new LinkedHashMap<>(16);
        for (MemberBean member : members) {
            memberMap.computeIfAbsent(member.getNumber(), k -> new ArrayList<>(1)).add(member);
        }
        return memberMap;
    }

    @Override
    public MemberBean getMember(String number) {
        List<MemberBean> found = getMemberMap().get(number);
        // Takes the first member with the number, so with measures A, B, A the first A wins; null
        // when no measure has the number.
        return found == null ? null : found.get(0);
    }

    @Override
    public MemberBean getDefaultMember() {
        return null;
    }
}
