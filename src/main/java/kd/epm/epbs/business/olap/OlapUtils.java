/*
 * Builds an olap aggregation-factor metadata item by passing the member code and its factor
 * straight to the library constructor.
 */
package kd.epm.epbs.business.olap;

import kd.bos.olap.dataSources.AggFactorMetadataItem;

/**
 * olap 元数据项的构建
 */
public class OlapUtils {

    /**
     * 成员向父成员汇总的聚合因子（1加，-1减，0不参与）
     */
    public static AggFactorMetadataItem createAggFactorMetadataItem(String member, int factor) {
        return new AggFactorMetadataItem(member, factor);
    }
}
