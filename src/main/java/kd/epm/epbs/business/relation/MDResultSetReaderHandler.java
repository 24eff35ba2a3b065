package kd.epm.epbs.business.relation;

import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;

/**
 * Callback for reading an mdxds result set together with its column adapter and metadata.
 */
public interface MDResultSetReaderHandler {
    /**
     * 读取mdxds,并处理
     * @param reader mdxds 读取器
     * @param cad 列适配器
     * @param metaData 元数据
     */
    void access(MDResultSetReader reader, ColumnAdapter cad, RdResultSetMetaData metaData);
}
