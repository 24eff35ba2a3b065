/*
 * Stores a column by dictionary encoding: addValue appends one row at a time, maps its value to a
 * code and records which rows hold that code. The read and search methods answer from these
 * structures. dictionary and dictValues are kept inverse to each other, dictFirstRows has one
 * entry per code and rowCodes has one entry per row.
 */
package kd.epm.epbs.business.relation.storage;

import com.carrotsearch.hppc.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.relation.storage.filter.IColumnFilter;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

import org.roaringbitmap.RoaringBitmap;

/**
 * @Description 字典编码列存
 * 每个不同的值在字典中有一个编码（按首次出现的顺序从0开始），每行只存编码；
 * 每个编码记下首次出现的行，出现在多行时再记所在行的位图（坐标是行号加1）
 */
public class DictionaryColumnStorage<T> extends AbstractColumnStorage<T> {

    private static final long serialVersionUID = 1L;

    // 值 -> 字典码
    private final Map<T, Integer> dictionary = new HashMap<>(256);

    // 字典码 -> 值
    private final List<T> dictValues = new ArrayList<>(256);

    // 字典码 -> 首次出现的行
    private final IntArrayList dictFirstRows = new IntArrayList();

    // 字典码 -> 所在行（行号加1），只记出现在多行的编码
    private final Map<Integer, RoaringBitmap> dictRows = new HashMap<>(256);

    // 行 -> 字典码
    private final IntArrayList rowCodes = new IntArrayList();

    public DictionaryColumnStorage(String name, Class<T> dataType, MDDimTypeEnum dimTypeEnum, BizModelErDataTypeEnum realyDataTypeEnum) {
        super(name, dataType, dimTypeEnum, realyDataTypeEnum);
    }

    @Override
    public void addValue(T value) {
        // The new row's index is the number of rows stored so far.
        int row = rowCodes.size();
        Integer code = dictionary.get(value);
        if (code == null) {
            // A new code is the current dictionary size. For example, the values A, B, A get the
            // codes 0, 1, 0.
            code = dictValues.size();
            dictionary.put(value, code);
            dictValues.add(value);
            dictFirstRows.add(row);
        } else {
            // On a value's second appearance the bitmap starts with its first row plus one, then
            // the current row plus one is added. For A, B, A, code 0's bitmap becomes {1, 3}. A
            // value seen only once never gets a bitmap.
            dictRows.computeIfAbsent(code, k -> RoaringBitmap.bitmapOf(dictFirstRows.get(k) + 1)).add(row + 1);
        }
        rowCodes.add(code);
    }

    @Override
    public int getDictCode(T value) {
        Integer code = dictionary.get(value);
        // An unknown value gets the dictionary size, which is one past the last code in use.
        return code == null ? dictValues.size() : code;
    }

    @Override
    public List<T> getData() {
        List<T> data = new ArrayList<>(rowCodes.size());
        for (int i = 0; i < rowCodes.size(); i++) {
            data.add(dictValues.get(rowCodes.get(i)));
        }
        return data;
    }

    /**
     * 返回新的集合，调用方可以修改
     */
    @Override
    public Set<T> getDistinctData() {
        return new HashSet<>(dictValues);
    }

    @Override
    public int getDistinctCount() {
        return dictValues.size();
    }

    /**
     * 返回新的位图，调用方做交并不影响字典
     */
    @Override
    public RoaringBitmap searchOf(T value) {
        Integer code = dictionary.get(value);
        if (code == null) {
            return new RoaringBitmap();
        }
        RoaringBitmap rows = dictRows.get(code);
        // A value seen only once has no bitmap, so a one-row bitmap is built from its first row.
        return rows == null ? RoaringBitmap.bitmapOf(dictFirstRows.get(code) + 1) : rows.clone();
    }

    @Override
    public RoaringBitmap filter(IColumnFilter filter, int[] rows) {
        RoaringBitmap bitSet = new RoaringBitmap();
        // Each given row is checked through getValue, so an index outside the stored rows hands
        // null to the filter. Matches are set at the index plus one.
        for (int i : rows) {
            if (filter.isMatched(getValue(i))) {
                bitSet.add(i + 1);
            }
        }
        return bitSet;
    }

    /**
     * 超出已存行数返回null
     */
    @Override
    public T getValue(int index) {
        if (index < 0 || index >= rowCodes.size()) {
            return null;
        }
        return dictValues.get(rowCodes.get(index));
    }

    @Override
    public boolean contains(T value) {
        return dictionary.containsKey(value);
    }

    /**
     * 只复制字段名称与类型，不带数据
     */
    @Override
    public IColumnStorage<T> cloneSelf() {
        return new DictionaryColumnStorage<>(getName(), getDataType(), getDimTypeEnum(), getRealyDataTypeEnum());
    }

    @Override
    public void compress() {
        // Trims the code arrays and run-compresses the multi-row bitmaps; the dictionary map and
        // dictValues keep their capacity.
        rowCodes.trimToSize();
        dictFirstRows.trimToSize();
        dictRows.values().forEach(RoaringBitmap::runOptimize);
    }
}
