/*
 * Contract for one column of ColumnStorageTable. Group columns are appended to with addValue(T)
 * once per row and supply dictionary codes, distinct counts and bitmap searches used to find rows.
 * Measure columns take addValue(index, value) at a given row index. The default getDictCode throws
 * and the default indexed addValue does nothing, so each implementation overrides the one its role
 * needs. ColumnStorageTable reads positions in searchOf and filter results as row index plus one.
 */
package kd.epm.epbs.business.relation.storage;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.epm.epbs.business.relation.storage.filter.IColumnFilter;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

import org.roaringbitmap.RoaringBitmap;

public interface IColumnStorage<T> extends Serializable, IPersistence {

    /**
     * Description 添加一个字段值到字段
     */
    void addValue(T value);

    /**
     * Description  获取value在字典当中的顺序 。不在返回字典总数值
     */
    default int getDictCode(T value){throw new RuntimeException("clazz not support!");}
    /**
     * Description 给指定位置添加一个数
     */
    default void addValue(int index, T value){}
    /**
     * 字段名称
     */
    String getName();

    /**
     * 固定字段统一名称
     * @param name 名称
     */
    void fixName(String name);

    // 返回字段类型。日期或者其他
    Class<T> getDataType();
    // 维度类型
    MDDimTypeEnum getDimTypeEnum();

    /**
     * 实际数据类型
     */
    BizModelErDataTypeEnum getRealyDataTypeEnum();

    /**
     * 获取字段的所有数据
     */
    List<T> getData();

    /**
     * 去重的字段值
     */
    Set<T> getDistinctData();

    /**
     * 去重后数据量
     */
    int getDistinctCount();

    /**
     * 搜索此值所在的行(坐标)
     */
    RoaringBitmap searchOf(T value);

    /**
     * 根据过滤器组装的过滤规则获取行号
     */
    RoaringBitmap filter(IColumnFilter filter, int[] rows);

    /**
     * 取行数的值。
     */
    T getValue(int index);

    /**
     * 是否包含此值
     */
    boolean contains(T value);

    /**
     * 克隆字段
     */
    IColumnStorage<T> cloneSelf();
}
