package kd.epm.epbs.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * System dimensions a model gets when it needs them (currency, consolidation process and route),
 * by number and name, with their kind.
 */
public enum DefaultDimensionEnum {

    Currency(new MultiLangEnumBridge("币种", "DefaultDimensionEnum_1", "epm-epbs-common"), DimTypeEnum.Currency),

    Process(new MultiLangEnumBridge("过程", "DefaultDimensionEnum_2", "epm-epbs-common"), DimTypeEnum.Process),

    Route(new MultiLangEnumBridge("路径", "DefaultDimensionEnum_3", "epm-epbs-common"), DimTypeEnum.Route);

    private final MultiLangEnumBridge name;

    private final DimTypeEnum dimTypeEnum;

    DefaultDimensionEnum(MultiLangEnumBridge name, DimTypeEnum dimTypeEnum) {
        this.name = name;
        this.dimTypeEnum = dimTypeEnum;
    }

    /**
     * The dimension's number, the constant's name.
     */
    public String getNumber() {
        return name();
    }

    public String getName() {
        return name.loadKDString();
    }

    public DimTypeEnum getDimTypeEnum() {
        return dimTypeEnum;
    }

    /**
     * The ids of the model's dimensions of the given kinds, in the order of the kinds.
     */
    public static List<Long> getDefaultDimIds(EpbsModelCache modelCache, List<DimTypeEnum> dimTypes) {
        List<Long> ids = new ArrayList<>(dimTypes.size());
        for (DimTypeEnum dimType : dimTypes) {
            for (DimensionBean dimension : modelCache.getDimensionsByDimType(dimType)) {
                ids.add(dimension.getId());
            }
        }
        return ids;
    }
}
